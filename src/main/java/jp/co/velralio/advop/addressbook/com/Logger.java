/*
 * Thin wrappers over android.util.Log that prefix every tag with ADDRESS: followed by the calling
 * class's simple name, giving for example ADDRESS:DataHolder.
 */
package jp.co.velralio.advop.addressbook.com;

import android.util.Log;

public class Logger {

    private static final String APPLICATION_NAME = "ADDRESS:";

    public static void v(Class className, String msg) {
        Log.v(APPLICATION_NAME + className.getSimpleName(), msg);
    }

    public static void d(Class className, String msg) {
        Log.d(APPLICATION_NAME + className.getSimpleName(), msg);
    }

    public static void i(Class className, String msg) {
        Log.i(APPLICATION_NAME + className.getSimpleName(), msg);
    }

    public static void w(Class className, String msg) {
        Log.w(APPLICATION_NAME + className.getSimpleName(), msg);
    }

    public static void e(Class className, String msg) {
        Log.e(APPLICATION_NAME + className.getSimpleName(), msg);
    }

    /**
     * This overload takes the tag suffix as a string instead of a class.
     */
    public static void i(String guide, String msg) {
        Log.i(APPLICATION_NAME + guide, msg);
    }
}
