package com.alvavia.ssolib;

import android.os.Handler;
import android.text.TextUtils;

import com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback;
import com.alvavia.ssolib.models.Organization;
import com.alvavia.ssolib.models.OrganizationUser;
import com.alvavia.ssolib.net.ResponseHandler;
import com.alvavia.ssolib.net.UbiquitiApiConnectionFactory;
import com.alvavia.ssolib.net.UbiquitiApiConnectionFactoryBuilder;
import com.alvavia.ssolib.net.UbiquitiHttpResponse;
import com.alvavia.ssolib.net.UbiquitiHttpURLConnectionBuilder;
import com.alvavia.emsplayer.util.JSONUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class OrganizationApi extends BaseApi {


    /**
     * Anything other than PRODUCTION, including CUSTOM and null, gets the staging URL. Custom
     * hosts must go through getNewOrganizationApiFromCustomUrl.
     */
    public static OrganizationApi getNewOrganizationApi(ENVIRONMENT environment) {
        if (ENVIRONMENT.PRODUCTION == environment) {
            return getNewOrganizationApiFromCustomUrl(BuildConfig.PRODUCTION_ORGANIZATION_URL);
        } else {
            return getNewOrganizationApiFromCustomUrl(BuildConfig.STAGING_ORGANIZATION_URL);
        }
    }

    public static OrganizationApi getNewOrganizationApiFromCustomUrl(String customUrl) {
        return new OrganizationApi(customUrl, TaskExecutioner.generateNetworkingExecutioner(), new UbiquitiApiConnectionFactory());
    }

    public OrganizationApi(String baseUrl, TaskExecutioner taskExecutioner, UbiquitiApiConnectionFactoryBuilder apiConnectionFactoryBuilder) {
        super(baseUrl, taskExecutioner, apiConnectionFactoryBuilder);
    }

    /**
     * Retrieves a list of organizations for the authenticated user
     *
     * @param callback {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}
     *                 The organization list will be retrieved from the callback
     **/
    public void getOrganizations(SimpleUbiquitiCallback<ArrayList<Organization>> callback) {
        // The handler is captured on the calling thread before the request is handed to the
        // executioner, and it is later used to deliver the result.
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        // Paths are appended to the base URL with no separator, so the base must end with "/". For
        // example, a base of ".../v1/" gives ".../v1/accounts".
        String retrievalEndpoint = mBaseUrl + "accounts";

        UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
        connectionBuilder.setRequestType("GET");
        connectionBuilder.setDoOutput(false);
        connectionBuilder.setURL(retrievalEndpoint);

        handleMultiReturn(Organization.class, connectionBuilder, currentHandler, callback);
    }

    /**
     * Prepares the context request for the given account; the request is not sent
     * and the callback is completed right away.
     *
     * @param accountId the account id whose context is requested
     * @param callback  {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}
     **/
    public void getOrganizationContext(String accountId, SimpleUbiquitiCallback<Void> callback) {
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        // The id is concatenated as is and is not encoded. A null id becomes the text "null" in
        // the path.
        String retrievalEndpoint = mBaseUrl + "accounts/" + accountId + "/context";

        UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
        connectionBuilder.setRequestType("GET");
        connectionBuilder.setDoOutput(false);
        connectionBuilder.setURL(retrievalEndpoint);

        // A null here resolves to the exception overload of sendSimpleComplete.
        sendSimpleComplete(currentHandler, callback, null);
    }

    /**
     * Retrieves the organization of the authenticated user's account
     *
     * @param callback {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}
     *                 The organization will be retrieved from the callback
     **/
    public void retrieveOrganization(SimpleUbiquitiCallback<Organization> callback) {
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        String retrievalEndpoint = mBaseUrl + "account";

        UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
        connectionBuilder.setRequestType("GET");
        connectionBuilder.setDoOutput(false);
        connectionBuilder.setURL(retrievalEndpoint);

        handleSingleReturn(Organization.class, connectionBuilder, currentHandler, callback);
    }

    /**
     * Retrieves the current default organization
     *
     * @param callback {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}
     *                 The organization will be retrieved from the callback
     **/
    public void getDefaultOrganizationAndContext(SimpleUbiquitiCallback<Organization> callback) {
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        String retrievalEndpoint = mBaseUrl + "default";

        UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
        connectionBuilder.setRequestType("GET");
        connectionBuilder.setDoOutput(false);
        connectionBuilder.setDoInput(true);
        connectionBuilder.setURL(retrievalEndpoint);

        handleSingleReturn(Organization.class, connectionBuilder, currentHandler, callback);
    }

    /**
     * Sends a create organization request
     *
     * @param organization the organization to create
     * @param callback     {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}.
     *                     you will be informed if the creation was successful
     **/
    public void createOrganization(Organization organization, SimpleUbiquitiCallback<Void> callback) {
        String createEndpoint = mBaseUrl + "accounts";
        createOrUpdateOrganization(createEndpoint, "POST", organization, callback);
    }

    /**
     * Sends a update organization request
     *
     * @param organization the organization to update
     * @param callback     {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}.
     *                     you will be informed if the update was successful
     **/
    public void updateOrganization(Organization organization, SimpleUbiquitiCallback<Void> callback) {
        String createEndpoint = mBaseUrl + "account";
        createOrUpdateOrganization(createEndpoint, "PUT", organization, callback);
    }

    /**
     * Sets the specified organization as the default organization
     *
     * @param organizationId the organization id to make default
     * @param callback       {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}.
     *                       you will be informed if the selection was successful or not
     **/
    public void setDefaultOrganization(String organizationId, SimpleUbiquitiCallback<Organization> callback) {
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        try {
            String retrievalEndpoint = mBaseUrl + "default";

            UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
            connectionBuilder.setRequestType("PUT");
            connectionBuilder.addRequestProperty("Content-Type", "application/json");
            connectionBuilder.setDoInput(true);
            connectionBuilder.setDoOutput(true);
            connectionBuilder.setURL(retrievalEndpoint);

            JSONObject jOrg = new JSONObject();
            // With org.json, putting a null value removes the key, so a null id sends "{}".
            jOrg.put("id", organizationId);
            connectionBuilder.setContent(jOrg);

            Timber.i("setDefaultOrganization: " + jOrg.toString());
            handleSingleReturn(Organization.class, connectionBuilder, currentHandler, callback);
        } catch (Exception e) {
            Timber.w(e, e.getMessage());
            sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, null));
        }
    }

    /**
     * Retrieves a list of OrganizationUsers for the specified organization
     *
     * @param organizationId the organization id to retrieve users
     * @param callback     {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}.
     *                     The user list will be retrieved from the callback
     **/
    public void getOrganizationUsers(String organizationId, SimpleUbiquitiCallback<ArrayList<OrganizationUser>> callback) {
        // This covers both null and "". The callback is then invoked synchronously on the caller's
        // thread, not through the executioner and handler as on every other path.
        if (TextUtils.isEmpty(organizationId)) {
            if (callback != null) {
                callback.onComplete(new UbiquitiException(new NullPointerException("Organization id was not set."), null));
            } else {
                Timber.w("No callback specified. Organization id was not set.");
            }
            return;
        }
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        String retrievalEndpoint = mBaseUrl + "accounts/" + organizationId + "/users";

        UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
        connectionBuilder.setRequestType("GET");
        connectionBuilder.setDoOutput(false);
        connectionBuilder.setURL(retrievalEndpoint);

        handleMultiReturn(OrganizationUser.class, connectionBuilder, currentHandler, callback);
    }

    /**
     * Sends a create/update organization request
     *
     * @param endPoint     the end point to use
     * @param method       the method to use
     * @param organization the organization to create or update
     * @param callback     {@link com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback}.
     *                     you will be informed if the creation/update was successful
     **/
    private void createOrUpdateOrganization(String endPoint, String method, Organization organization, SimpleUbiquitiCallback<Void> callback) {
        Handler currentHandler = mTaskExecutioner.getCurrentHandler();
        try {
            UbiquitiHttpURLConnectionBuilder connectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
            connectionBuilder.setRequestType(method);
            connectionBuilder.addRequestProperty("Content-Type", "application/json");
            connectionBuilder.setDoOutput(true);
            connectionBuilder.setURL(endPoint);

            // A null organization throws here. The catch below turns that into a callback error
            // instead of letting it escape.
            JSONObject jOrg = organization.toJson();
            connectionBuilder.setContent(jOrg);

            Timber.i("createOrUpdateOrganization: " + jOrg.toString());
            // This uses a dedicated handler instead of handleSingleReturn, because the reply is
            // merged into the caller's Organization rather than parsed into a new one.
            connectionBuilder.executeRequest(mTaskExecutioner, generateUpdateResponseHandler(organization, currentHandler, callback));
        } catch (Exception e) {
            Timber.w(e, e.getMessage());
            sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, null));
        }
    }

    /**
     * Completes with the same Organization instance that was passed in. The caller's object is
     * therefore updated in place.
     */
    private ResponseHandler generateUpdateResponseHandler(final Organization organization, final Handler currentHandler,  final SimpleUbiquitiCallback callback) {
        return new ResponseHandler() {
            @Override
            public void onResponse(UbiquitiHttpResponse response) {
                String content;
                try {
                    Timber.d(response.toString());
                    if (response.hasException()) {
                        sendSimpleComplete(currentHandler, callback, new UbiquitiException(response));
                        return;
                    }
                    // With an empty body the organization is returned unchanged. Otherwise its id
                    // is overwritten with the "id" field of the reply.
                    if (!TextUtils.isEmpty(response.getResponseContent())) {
                        content = response.getResponseContent();
                        JSONObject jRoot = new JSONObject(content);
                        organization.setId(JSONUtils.getJSONString(jRoot, "id"));
                    }
                } catch (JSONException e) {
                    sendSimpleComplete(currentHandler, callback, new UbiquitiException(e.getMessage(), e, response));
                    return;
                }
                sendSimpleComplete(currentHandler, callback, organization);
            }
        };
    }
}
