/*
 * Base giving subclasses a protected Context field that their constructors assign.
 */
package unnamed;

import android.content.Context;

public abstract class ContextHolder {
    protected Context context;
}
