/*
 * Shared string constants for output targets, send status, the tape line format, tape names and
 * log kind codes. Tape lines are a timestamp, a record type and a log joined by TAPE_SEPARATOR.
 * RemoveCompletedPlayerListner turns the CR and LF placeholders back into real characters.
 */
package net.quavarel.prism.client.utils;

public class Constants {
    public static final String PRINT_CONSOLE ="console";
    public static final String PRINT_FILE ="file";
    
    public static final String SEND_FAIL_DESC = "失败";
    public static final String SEND_SUCCESS_DESC = "成功";
    /**
     * The same 1 and 0 lead the six-digit log codes below. Each code is its five-digit log id with
     * 1 in front for success or 0 for failure, so 10007 gives 110007 and 010007.
     */
    public static final String SEND_SUCCESS_STATUS = "1";
    public static final String SEND_FAIL_STATUS = "0";
    //#日志分隔符
    public static final String TAPE_SEPARATOR = "_u0001_";
    //磁带的名字
    public static final String TAPE_NAME = "tape.log";
    // 磁带名字中的时间的部分格式
    public static final String TAPE_NAME_TIME_PATTERN = "yyyy-MM-dd-HH";
    
    // 日志中回车
    public static final String CARRIAGE_RETURN_SEPARATOR = "_u0001cr_";
    // 日志中换行
    public static final String LINE_FEED_SEPARATOR = "_u0001lf_";
    // log默认编号
    public static final String LOG_DEFAULT_CODE = "000000";
    // log注册成功
    public static final String LOG_REGISTER_SUCCESS_CODE = "110006";
    // log注册失败
    public static final String LOG_REGISTER_FAIL_CODE = "010006";
    // log登录成功
    public static final String LOG_LOGIN_SUCCESS_CODE = "110007";
    // log登录失败
    public static final String LOG_LOGIN_FAIL_CODE = "010007";
    // log换绑成功
    public static final String LOG_CHANGE_SUCCESS_CODE = "110010";
    // log换绑失败
    public static final String LOG_CHANGE_FAIL_CODE = "010010";
    // log自定义成功
    public static final String LOG_CUSTOM_SUCCESS_CODE = "111000";
    // log自定义失败
    public static final String LOG_CUSTOM_FAIL_CODE = "011000";
    // log注册id
    public static final String LOG_ID_REGISTER = "10006";
    // log登录id
    public static final String LOG_ID_LOGIN = "10007";
    // log换绑id
    public static final String LOG_ID_CHANGE = "10010";
    // log自定义id
    public static final String LOG_ID_CUSTOM = "11000";
    // log崩溃id
    public static final String LOG_ID_CRASH = "10110";
}
