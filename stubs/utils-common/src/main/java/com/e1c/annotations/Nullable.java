// Stand-in for the runtime's annotation: the annotated element may be null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable {
}
