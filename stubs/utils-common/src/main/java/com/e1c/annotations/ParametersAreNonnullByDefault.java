// Stand-in for the runtime's annotation: parameters in the annotated package are non-null unless
// they are marked @Nullable.
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface ParametersAreNonnullByDefault {
}
