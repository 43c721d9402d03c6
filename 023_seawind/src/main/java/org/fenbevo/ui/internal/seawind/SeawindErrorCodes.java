/*
 * Maps a failure to an integer error code. It first peels off reflection and Eclipse status
 * wrappers, then takes the code from the HTTP exception types. Failing that, it checks the stack
 * trace for a workbook-loading method, and it returns -1 when nothing applies.
 */
package org.fenbevo.ui.internal.seawind;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.fenbevo.core.net.http.HttpException;
import org.fenbevo.seawind.internal.core.SeawindHttpException;

public class SeawindErrorCodes {

    /**
     * Returned by parse when the failing stack passes through
     * SeawindWorkbookRef.doLoadWorkbookFromURI.
     */
    public static final int INVALID_WORKBOOK_CONTENT = 1001;

    private SeawindErrorCodes() {
    }

    /**
     * The HTTP checks run before the stack-trace check, and SeawindHttpException is tested before
     * HttpException, so its sub code is still consulted if it also extends that type.
     */
    public static int parse(Throwable exception) {
        exception = unwrapCause(exception);
        if (exception instanceof SeawindHttpException) {
            int code = ((SeawindHttpException) exception).getSubCode();
            // A positive sub code wins, and zero or negative falls back to the main code: sub code
            // 0 with code 404 returns 404.
            if (code > 0)
                return code;
            return ((SeawindHttpException) exception).getCode();
        }
        if (exception instanceof HttpException) {
            return ((HttpException) exception).getCode();
        }

        // Class and method names are compared as exact strings, so renaming or moving that method
        // stops this match.
        StackTraceElement[] stack = exception.getStackTrace();
        if (findTracedMethod(stack,
                "org.fenbevo.ui.internal.seawind.SeawindWorkbookRef", //$NON-NLS-1$
                "doLoadWorkbookFromURI")) { //$NON-NLS-1$
            return INVALID_WORKBOOK_CONTENT;
        }
        return -1;
    }

    private static boolean findTracedMethod(StackTraceElement[] stack,
            String className, String methodName) {
        for (int i = 0; i < stack.length; i++) {
            StackTraceElement element = stack[i];
            if (className.equals(element.getClassName())
                    && methodName.equals(element.getMethodName()))
                return true;
        }
        return false;
    }

    /**
     * Loops until the exception is neither an InvocationTargetException nor a CoreException. It
     * also stops when a CoreException has no status or no nested exception, and then that
     * CoreException itself is returned.
     */
    private static Throwable unwrapCause(Throwable e) {
        while (true) {
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getCause();
            } else if (e instanceof CoreException) {
                IStatus status = ((CoreException) e).getStatus();
                if (status == null)
                    break;
                Throwable cause = status.getException();
                if (cause == null)
                    break;
                e = cause;
            } else {
                break;
            }
        }
        return e;
    }
}
