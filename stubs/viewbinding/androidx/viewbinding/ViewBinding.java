// Stand-in for androidx.databinding:viewbinding, which no registry here serves: the one member
// the generated binding classes implement.
package androidx.viewbinding;

import android.view.View;

/** A class that binds the views of one layout. */
public interface ViewBinding {
    /** The outermost view of the bound layout. */
    View getRoot();
}
