/*
 * Keeps the Application in a static field on creation, so getContext gives code without one a
 * Context; it is null before then.
 */
package ralleren.ncs;

import android.app.Application;
import android.content.Context;

public class CabDispatch extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
