/*
 * Writes log messages through five level methods that all hand off to showLogAction. That method
 * skips a null or empty message and logs nothing at all while the public, mutable TAG is empty.
 * Text longer than 3072 characters is split into chunks. formatLog then prefixes each chunk with
 * the file, line and method of a fixed stack frame and sends it to android.util.Log at the
 * matching level.
 */
package com.valtavia.library.utils.log;

import android.text.TextUtils;
import android.util.Log;

public class HHLog {

    public static String TAG = "QYC";

    private static final int V = 0x1;
    private static final int D = 0x2;
    private static final int I = 0x3;
    private static final int W = 0x4;
    private static final int E = 0x5;

    /**
     * Frames are counted from the top of the stack as seen inside formatLog, so adding or removing
     * a call layer between the public level methods and formatLog changes which frame gets
     * reported.
     */
    private static final int STACK_TRACE_ELEMENT_INDEX = 4;
    private static final int SEGMENT_MAX_SIZE = 3 * 1024;       // 3k

    public HHLog() {
    }

    /**
     * e
     *
     * @param msg 消息
     */
    public static void e(Object msg) {
        showLogAction(E, msg);
    }

    /**
     * v
     *
     * @param msg 消息
     */
    public static void v(Object msg) {
        showLogAction(V, msg);
    }

    /**
     * d
     *
     * @param msg 消息
     */
    public static void d(Object msg) {
        showLogAction(D, msg);
    }

    /**
     * i
     *
     * @param msg 消息
     */
    public static void i(Object msg) {
        showLogAction(I, msg);
    }

    /**
     * w
     *
     * @param msg 消息
     */
    public static void w(Object msg) {
        showLogAction(W, msg);
    }

    /**
     * @param logMode log显示方式
     * @param msg     消息
     */
    private static void showLogAction(int logMode, Object msg) {
        boolean tagIsEmpty = TextUtils.isEmpty(TAG);
        boolean msgIsEmpty = msg == null || msg.toString().length() == 0;
        if (!tagIsEmpty && !msgIsEmpty) {
            String msgLog = msg.toString();
            if (msgLog.length() <= SEGMENT_MAX_SIZE) {
                formatLog(logMode, TAG, msgLog);
            } else {
                // Cuts fixed 3072-character pieces until the rest fits; for example, 7000
                // characters log as 3072, 3072, then the remaining 856, each with its own location
                // prefix.
                while (msgLog.length() > SEGMENT_MAX_SIZE) {
                    String logContent = msgLog.substring(0, SEGMENT_MAX_SIZE);
                    msgLog = msgLog.substring(SEGMENT_MAX_SIZE);
                    formatLog(logMode, TAG, logContent);
                }
                formatLog(logMode, TAG, msgLog);
            }
        }
    }

    /**
     * @param logMode logMode
     * @param tag     TAG
     * @param msg     msg
     */
    private static void formatLog(int logMode, String tag, Object msg) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String fileName = stackTraceElements[STACK_TRACE_ELEMENT_INDEX].getFileName();
        String className = stackTraceElements[STACK_TRACE_ELEMENT_INDEX].getClassName();
        String methodName = stackTraceElements[STACK_TRACE_ELEMENT_INDEX].getMethodName();
        int lineNumber = stackTraceElements[STACK_TRACE_ELEMENT_INDEX].getLineNumber();

        StringBuilder content = new StringBuilder();
        content.append("[ (");
        content.append(fileName);
        content.append(":");
        content.append(lineNumber);
        content.append(")#");
        content.append(methodName);
        content.append(" ]");
        content.append("---> " + msg.toString());

        // Only the five level constants match, so any other mode value produces no output.
        switch (logMode) {
            case V:
                Log.v(tag, content.toString());
                break;
            case D:
                Log.d(tag, content.toString());
                break;
            case I:
                Log.i(tag, content.toString());
                break;
            case W:
                Log.w(tag, content.toString());
                break;
            case E:
                Log.e(tag, content.toString());
                break;
        }
    }
}
