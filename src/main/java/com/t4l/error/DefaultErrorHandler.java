package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.util.Strings;

import java.util.MissingResourceException;

/**
 * This class analyzes the Throwable passed in, builds a message
 * for the user and shows it in the error dialog.
 */
class DefaultErrorHandler implements ErrorHandler {
    /**
     * Always returns true, so it ends the handler search whenever it is reached.
     */
    public boolean handleThrowable(Throwable t) {
        if (t instanceof UserCancelledException) {
            return true;
        }
        if (t instanceof Exception) {
            // An Exception whose message is exactly "Stack trace" is dropped without a dialog.
            if ("Stack trace".equals(t.getMessage())) {
                return true;
            }
        }
        // Falls back from the localized message to the plain message to toString, so message is
        // non-null from here on.
        String message = t.getLocalizedMessage();
        if (message==null) message = t.getMessage();
        if (message==null) message = t.toString();
        if (message==null) message = "";
        //see if we can't construct a better error message

        if (t instanceof java.util.MissingResourceException) {
            message = Strings.getDefaultStrings().get("UserFriendlyErrorHandler.MissingResource");
        } else if (t instanceof java.lang.OutOfMemoryError) {
            message = Strings.getDefaultStrings().get("UserFriendlyErrorHandler.MemoryError");
        } else if (t instanceof java.lang.ArithmeticException) {
            // These types show the generic unknownError text instead of their own message.
            message = "";
        } else if (t instanceof java.lang.ClassCastException
                  || t instanceof TechnicalException
                  || t instanceof java.lang.NullPointerException) {
            message = "";
        } else {
            // A message that parses as an integer is treated as meaningless. A null message makes
            // parseInt throw, and the earlier text is kept.
            try {
                String s = t.getMessage();
                Integer.parseInt(s);
                message = "";
            } catch (Exception e) {
                //the message is not a number, so it may be meaningful
            }
        }



        //a message that is just a class name isn't helpful to the user
        try {
            // A message such as "java.lang.IllegalStateException" loads as a class and is cleared.
            // Text starting with "java" that is not a class name throws and is kept.
            if (message.startsWith("java")) {
                Class.forName(message);
                message = "";
            }
        } catch (Exception e) {
        //the class doesn't exist, so it wasn't what we were looking for.
        }

        if (message==null||message.length()==0) {
            message = Strings.getDefaultStrings().get("unknownError");
        }
        if (message==null) message = "";

            System.err.println(message);
            // Errors are shown as fatal and also dump the current stack to stderr.
            ErrorManager.showErrorDialog(t, message, t instanceof Error);
            if (t instanceof Error) {
                System.err.println("Intercepted at:");
                Thread.dumpStack();
            }
            return true;
    }
}
