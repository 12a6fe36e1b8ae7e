// Stand-in for ButterKnife 7's field annotation butterknife.Bind (renamed BindView in ButterKnife 8,
// whose runtime this build uses). It only marks fields; the checked-in *_ViewBinding classes do the
// binding, so nothing reads it at run time.
package butterknife;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.RetentionPolicy.CLASS;

@Retention(CLASS)
@Target(FIELD)
public @interface Bind {
    /** View ID to which the field will be bound. */
    int[] value();
}
