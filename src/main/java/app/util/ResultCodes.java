package app.util;

/**
 * 결과 코드 값을 보관하는 클래스
 *
 */
abstract public class ResultCodes {

    public static String FIRST_CODE = "4371";
    public static String SECOND_CODE = "4372";
    public static String THIRD_CODE = "7373";

}
