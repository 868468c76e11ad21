package co.raldevio.workspace;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APP_KEY = "mail";
    public final static String HOME_URL = "https://mail.workspace.example/";
    public final static String APPLICATION_ID = "co.raldevio.mail";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 114;
    public final static String VERSION_NAME = "1.1.14";
}
