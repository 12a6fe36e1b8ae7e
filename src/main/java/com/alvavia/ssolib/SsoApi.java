package com.alvavia.ssolib;

import android.os.Handler;
import android.text.TextUtils;

import com.alvavia.ssolib.callbacks.SimpleUbiquitiCallback;
import com.alvavia.ssolib.models.Search;
import com.alvavia.ssolib.models.SsoUser;
import com.alvavia.ssolib.net.ResponseHandler;
import com.alvavia.ssolib.net.UbiquitiApiConnectionFactory;
import com.alvavia.ssolib.net.UbiquitiApiConnectionFactoryBuilder;
import com.alvavia.ssolib.net.UbiquitiHttpResponse;
import com.alvavia.ssolib.net.UbiquitiHttpURLConnectionBuilder;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The SsoApi class provides a facade to all the calls that can be made to the SSO API.
 */
public class SsoApi extends BaseApi {

	/**
	 * System property naming a base URL (ending in "/") to use instead of the environment's.
	 */
	public static final String BASE_URL_PROPERTY = "sso.url";

	/**
	 * Creates a new SsoApi object which uses the correct base Url for the given environment.
	 *
	 * @param environment The ENVIRONMENT which provides the correct base Url.
	 * @return A new SsoApi object for making API calls.
	 */
	public static SsoApi getNewSsoApi(ENVIRONMENT environment) {
		// The system property BASE_URL_PROPERTY, when set, takes the place of both fixed hosts.
		String baseUrl = System.getProperty(BASE_URL_PROPERTY);
		if (baseUrl != null) {
			return getNewSsoApiFromCustomUrl(baseUrl);
		}
		// Any value other than PRODUCTION, including null, selects the staging URL.
		if (ENVIRONMENT.PRODUCTION == environment) {
			return getNewSsoApiFromCustomUrl("https://sso.vendor.example/api/sso/v1/");
		} else {
			return getNewSsoApiFromCustomUrl("https://sso-stage.vendor.example/api/sso/v1/");
		}
	}

	/**
	 * Creates a new SsoApi object which uses the Custom Base URL for the environment.
	 *
	 * @param customBaseUrl The customBaseUrl.
	 * @return A new SsoApi object for making API calls.
	 */
	public static SsoApi getNewSsoApiFromCustomUrl(String customBaseUrl) {
		// Each call starts its own networking thread through generateNetworkingExecutioner, so
		// reuse one SsoApi instead of creating one per request.
		return new SsoApi(
			customBaseUrl,
			TaskExecutioner.generateNetworkingExecutioner(),
			new UbiquitiApiConnectionFactory()
		);
	}

	public SsoApi(String baseUrl, TaskExecutioner taskExecutioner, UbiquitiApiConnectionFactoryBuilder apiConnectionFactoryBuilder) {
		super(baseUrl, taskExecutioner, apiConnectionFactoryBuilder);
	}

	/**
	 * Used to authenticate a SSO user with an email address and password.
	 *
	 * @param username An email address used for the SSO user's username
	 * @param password A password for the SSO user.
	 * @param token A 2fa token for SSO user that has 2fa enabled.
	 * @param callback The callback which will be called with authenticated SsoUser, or an error with a UbiquitiException. The callback function onComplete will be
	 * called on the same thread as when the request was made.  You should write this function to be quick. If this part of your code is called off the UI thread,
	 * you will need to implement your own mechanism in order to pass updates to the UI thread.
	 */
	public void login(String username, String password, String token, SimpleUbiquitiCallback<SsoUser> callback) {
		if (username == null) {
			throw new NullPointerException("Email is null.");
		}

		if (password == null) {
			throw new NullPointerException("Password is null.");
		}

		if (callback == null) {
			throw new NullPointerException("LoginCallback is null.");
		}

		// The handler is taken on the calling thread before the request is queued, so onComplete
		// runs back on this thread. On a thread with no Looper it runs on the networking thread.
		Handler handler = mTaskExecutioner.getCurrentHandler();

		JSONObject jsonObject = new JSONObject();
		try {
			// org.json drops a key whose value is null instead of sending null.
			jsonObject.put("user", username);
			jsonObject.put("password", password);
			// The token is sent only when it is non-null and non-empty. Otherwise the request
			// carries just user and password.
			if (!TextUtils.isEmpty(token)) {
				jsonObject.put("token", token);
			}
		} catch (JSONException e) {
			// A JSONException is only logged. The request is still sent with whatever fields were
			// already put.
			Timber.w(e, e.getMessage());
		}
		// Paths are appended directly, so mBaseUrl must end with "/", e.g. ".../api/sso/v1/" +
		// "login".
		String url = mBaseUrl + "login";

		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		ubiquitiHttpURLConnectionBuilder.setRequestType("POST");
		ubiquitiHttpURLConnectionBuilder.addRequestProperty("Content-Type", "application/json");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(true);
		ubiquitiHttpURLConnectionBuilder.setURL(url);
		ubiquitiHttpURLConnectionBuilder.setContent(jsonObject);
		handleSingleReturn(SsoUser.class, ubiquitiHttpURLConnectionBuilder, handler, callback);
	}

	/**
	 * Used to retrieve the currently logged in SSO user.
	 *
	 * @param callback The call back which will be called with a SsoUser with the body paramenters of the logged in user or a UbiquitiException. The callback
	 * function onComplete will be called on the same thread as when the request was made.  You should write this function to be quick. If this part of your code
	 * is called off the UI thread, you will need to implement your own mechanism in order to pass updates to the UI thread.
	 */
	public void retrieveLoggedInUser(SimpleUbiquitiCallback<SsoUser> callback) {
		Handler handler = mTaskExecutioner.getCurrentHandler();

		String url = mBaseUrl + "user/self";

		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		ubiquitiHttpURLConnectionBuilder.setRequestType("GET");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(false);
		ubiquitiHttpURLConnectionBuilder.setURL(url);
		handleSingleReturn(SsoUser.class, ubiquitiHttpURLConnectionBuilder, handler, callback);
	}

	/**
	 * Used to retrieve a SSO user by user id.
	 *
	 * @param userId   The user id of the user being retrieved.
	 * @param callback The call back which will be called with a SsoUser with the body paramenters of the user or a UbiquitiException. The callback function
	 * onComplete will be called on the same thread as when the request was made.  You should write this function to be quick. If this part of your code is called
	 * off the UI thread, you will need to implement your own mechanism in order to pass updates to the UI thread.
	 */
	public void retrieveUser(String userId, SimpleUbiquitiCallback<SsoUser> callback) {
		if (userId == null) {
			throw new NullPointerException("User Id is null.");
		}

		if (callback == null) {
			throw new NullPointerException("RetrieveUserCallback is null.");
		}

		Handler handler = mTaskExecutioner.getCurrentHandler();

		// userId is appended as-is, with no encoding, so it must already be a valid path segment.
		String url = mBaseUrl + "user/" + userId;

		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		ubiquitiHttpURLConnectionBuilder.setRequestType("GET");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(false);
		ubiquitiHttpURLConnectionBuilder.setURL(url);
		handleSingleReturn(SsoUser.class, ubiquitiHttpURLConnectionBuilder, handler, callback);
	}

	/**
	 * Used to register a new SSO user.
	 *
	 * @param user     An SsoUser object containing the firstName, lastName, email, username and password
	 * @param callback Will be called with the newly registered SsoUser including the new user id, or a UbiquitiException. The callback function onComplete will be
	 * called on the same thread as when the request was made.  You should write this function to be quick. If this part of your code is called off the UI thread,
	 * you will need to implement your own mechanism in order to pass updates to the UI thread.
	 */
	public void registerUser(SsoUser user, SimpleUbiquitiCallback<SsoUser> callback) {
		if (user == null) {
			throw new NullPointerException("SSO User is null.");
		}

		if (callback == null) {
			throw new NullPointerException("RegisterUserCallback is null.");
		}

		Handler handler = mTaskExecutioner.getCurrentHandler();
		JSONObject jsonObject = new JSONObject();
		try {
			// A null getter value removes the key from the body rather than sending null.
			jsonObject.put("first_name", user.getFirstName());
			jsonObject.put("last_name", user.getLastName());
			jsonObject.put("email", user.getEmail());
			jsonObject.put("username", user.getUsername());
			jsonObject.put("password", user.getPassword());

			jsonObject.put("curr_terms_rev", "REV2013-01-18");
			jsonObject.put("curr_privacy_rev", "REV2013-01-18");
		} catch (JSONException e) {
			Timber.w(e, e.getMessage());
		}

		String url = mBaseUrl + "user";

		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		ubiquitiHttpURLConnectionBuilder.setRequestType("POST");
		ubiquitiHttpURLConnectionBuilder.addRequestProperty("Content-Type", "application/json");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(true);
		ubiquitiHttpURLConnectionBuilder.setURL(url);
		ubiquitiHttpURLConnectionBuilder.setContent(jsonObject);
		// The response body is not parsed here. The same SsoUser passed in is returned, with its
		// id taken from the Location header.
		ubiquitiHttpURLConnectionBuilder.executeRequest(mTaskExecutioner, generateNewSSOHandler(user, handler, callback));
	}

	/**
	 * Send a password reset email.
	 *
	 * @param email    The SSO email address of the account to reset.
	 * @param callback Will be called with no parameters or a UbiquitiException. The callback function onComplete will be called on the same thread as when the
	 * request was made.  You should write this function to be quick. If this part of your code is called off the UI thread, you will need to implement your own
	 * mechanism in order to pass updates to the UI thread.
	 */
	public void passwordReset(String email, final SimpleUbiquitiCallback<Void> callback) {
		if (email == null) {
			throw new NullPointerException("Email is null.");
		}

		if (callback == null) {
			throw new NullPointerException("PasswordResetCallback is null.");
		}

		final Handler handler = mTaskExecutioner.getCurrentHandler();
		String url;

		try {
			url = mBaseUrl + "password/" + URLEncoder.encode(email.trim(), "UTF-8");
		} catch (Exception e) {
			sendSimpleComplete(handler, callback, new UbiquitiException(e.getMessage(), e, null));
			return;
		}

		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		ubiquitiHttpURLConnectionBuilder.setRequestType("POST");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(false);
		ubiquitiHttpURLConnectionBuilder.setURL(url);

		ubiquitiHttpURLConnectionBuilder.executeRequest(mTaskExecutioner, new ResponseHandler() {
			@Override
			public void onResponse(UbiquitiHttpResponse ubiquitiHttpResponse) {
				try {
					Timber.d(ubiquitiHttpResponse.toString());
					if (!handleErrorCases(ubiquitiHttpResponse, handler, callback)) {
						// Only 201 counts as success. Any other code that handleErrorCases does not take
						// falls through to the generic exception below.
						if (ubiquitiHttpResponse.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
							sendSimpleComplete(handler, callback, null);
							return;
						}
					} else {
						return; //error case been handled.
					}

				} catch (Exception e) {
					Timber.w(e, e.getMessage());
					sendSimpleComplete(handler, callback, new UbiquitiException(e.getMessage(), e, ubiquitiHttpResponse));
					return;
				}
				sendSimpleComplete(handler, callback, new UbiquitiException(ubiquitiHttpResponse));
			}
		});
	}

	/**
	 * Checks if a SSO username or email address exists or not.
	 *
	 * @param search   The Search object. The SearchType should be either USERNAME or EMAIL.  The SearchTerm is the username or email address that is being searched
	 * for. The caller should check the results to see if they are a match for the search object. See the 'exists' property
	 * @param callback The call back, which will return a Search object with mSearch term and search type provide above with mExists property set to true or
	 * false. The callback function onComplete will be called on the same thread as when the request was made.  You should write this function to be quick. If this
	 * part of your code is called off the UI thread, you will need to implement your own mechanism in order to pass updates to the UI thread.
	 */
	public void search(final Search search, SimpleUbiquitiCallback<Search> callback) {
		// The callback may be null here. The validation failures below are then only logged.
		Handler handler = mTaskExecutioner.getCurrentHandler();

		if (search.getSearchType() == null) {
			if (callback != null) {
				sendSimpleComplete(handler, callback, new UbiquitiException(UbiquitiException.INVALID_PARAMETER, "Search Type is null.", null));
			} else {
				Timber.w("Search Type is null.");
			}
			return;
		}

		if (search.getSearchTerm() == null) {
			if (callback != null) {
				sendSimpleComplete(handler, callback, new UbiquitiException(UbiquitiException.INVALID_PARAMETER, "Search Term is null.", null));
			} else {
				Timber.w("Search Term is null.");
			}
			return;
		}

		String searchString = "";
		switch (search.getSearchType()) {
		case USERNAME:
			searchString = "search/username/";
			break;
		case EMAIL:
			searchString = "search/email/";
			break;
		default:
			sendSimpleComplete(handler, callback, new UbiquitiException(UbiquitiException.INVALID_PARAMETER, "Invalid search type", null));
			return;
		}
		String url;
		try {
			// The term is trimmed and URL-encoded so that an email or a username containing "/"
			// stays a single path segment.
			url = mBaseUrl + searchString + URLEncoder.encode(search.getSearchTerm().trim(), "UTF-8");
		} catch (Exception e) {
			if (callback != null) {
				sendSimpleComplete(handler, callback, new UbiquitiException(e.getMessage(), e, null));
			} else {
				Timber.w(e, e.getMessage());
			}
			return;
		}
		UbiquitiHttpURLConnectionBuilder ubiquitiHttpURLConnectionBuilder = mApiConnectionFactoryBuilder.getNewUbiquitiHttpURLConnectionBuilder();
		// HEAD returns no body. Whether the term exists is read only from the status code.
		ubiquitiHttpURLConnectionBuilder.setRequestType("HEAD");
		ubiquitiHttpURLConnectionBuilder.setDoOutput(false);
		ubiquitiHttpURLConnectionBuilder.setURL(url);
		ubiquitiHttpURLConnectionBuilder.executeRequest(mTaskExecutioner, generateNewSearchResponseHandler(handler, callback, search));
	}

	private ResponseHandler generateNewSSOHandler(final SsoUser ssoUser, final Handler handler, final SimpleUbiquitiCallback<SsoUser> callback) {
		return new ResponseHandler() {
			@Override
			public void onResponse(UbiquitiHttpResponse ubiquitiHttpResponse) {
				try {
					Timber.d(ubiquitiHttpResponse.toString());
					if (handleErrorCases(ubiquitiHttpResponse, handler, callback)) {
						return;
					}

					Map<String, List<String>> headers = ubiquitiHttpResponse.getHeaderFields();
					// The last "location" header wins; an empty one clears the url.
					String url = null;
					for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
						if ("location".equalsIgnoreCase(entry.getKey())) {
							List<String> values = entry.getValue();
							// An entry with an empty list sets url to null.
							url = values.size() > 0 ? values.get(0) : null;
						}
					}
					// The id is set only when "/user/" appears after the start of the Location
					// value. Otherwise the user is returned without an id.
					if (url != null && url.indexOf("/user/") > 0){
						// String.split drops trailing empty strings, so ".../user/abc123/" still
						// yields "abc123".
						String[] parts = url.split("/");
						ssoUser.setId(parts[parts.length - 1]);
					}

					sendSimpleComplete(handler, callback, ssoUser);
					return;

				} catch (Exception e) {
					Timber.w(e, e.getMessage());
					sendSimpleComplete(handler, callback, new UbiquitiException(e.getMessage(), e, ubiquitiHttpResponse));
					return;
				}
			}
		};
	}

	private ResponseHandler generateNewSearchResponseHandler(final Handler handler, final SimpleUbiquitiCallback<Search> callback, final Search search) {
		return new ResponseHandler() {
			@Override
			public void onResponse(UbiquitiHttpResponse ubiquitiHttpResponse) {
				try {
					Timber.d(ubiquitiHttpResponse.toString());

					// 404 is checked before handleErrorCases so that an unknown name is reported
					// as exists=false instead of going through error handling.
					if (ubiquitiHttpResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						search.setExists(false);
						sendSimpleComplete(handler, callback, search);
						return;
					}

					if (handleErrorCases(ubiquitiHttpResponse, handler, callback)) {
						return;
					}

					// 204 means the term exists. Any other code that is not handled as an error
					// ends in the generic exception below.
					if (ubiquitiHttpResponse.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
						search.setExists(true);
						sendSimpleComplete(handler, callback, search);
						return;
					}

				} catch (Exception e) {
					Timber.w(e, e.getMessage());
					sendSimpleComplete(handler, callback, new UbiquitiException(e.getMessage(), e, ubiquitiHttpResponse));
					return;
				}
				sendSimpleComplete(handler, callback, new UbiquitiException(ubiquitiHttpResponse));
			}
		};
	}

}
