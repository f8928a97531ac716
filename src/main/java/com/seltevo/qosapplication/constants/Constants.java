package com.seltevo.qosapplication.constants;

public class Constants {
    /**
     * if is debug mode
     */
    public static final boolean IS_DEBUG = true;

    /**
     * auto_text key
     */
    public static final String AUTO_TEST_KEY = "AUTO_TEST_KEY";

    public static final String H_AUTO_TEST_DURATION = "AUTO_TEST_DURATION";

    public static final String M_AUTO_TEST_DURATION = "M_AUTO_TEST_DURATION";

    /**
     * token key
     */
    public static final String TOKEN = "TOKEN";

    /**
     * packet name
     */
    public static final String PACKAGE_NAME = "com.sample.foo.simplelocationapp";
    public static final String SINGESTRENGTH = "SINGESTRENGTH";
    public static final String RSCP = "RSCP";

    /**
     * key to write and read global data for application
     */
    public static final String GLOBAL_PREFERENCES = "GLOBAL_PREFERENCES";

    /**
     * key  to write and read service choosed for user
     */
    public static final String SERVER_CHOOSED = "SERVER_CHOOSED";

    /**
     * user name key
     */
    public static final String USER_NAME = "USER_NAME";

    /**
     * port of the service
     */
    private static final String PORT_SERVICE = "";

    /**
     * url service
     */
    private static final String SERVER_IP = "api.qos.example";

    /**
     * key sort data
     */
    public static final String SORT_BY = "SORT_BY";
    public static final String SORT = "SORT";

    /**
     * url to update history to server
     */
    public static final String URL_CREATE_HISTORY = "http://api.qos.example/qos/api/history/create";

    /**
     * url to get external ip from server
     */
    public static final String URL_GET_EXTERNAL_IP = "http://api.qos.example/qos/api/server/ipinfo";

    /**
     * url to get array server info from server
     */
    public static final String URL_GET_SERVERINFO = "http://api.qos.example/qos/api/server/getAllServerInfo";

    public static final String URL_GET_HISTORY = "http://api.qos.example/qos/api/history/getByUsername";

    public static final String URL_DELETE_HISTORY = "http://api.qos.example/qos/api/history/delete";

    public static final String URL_GET_ISDN = "http://api.qos.example/qos/api/user/getMSISDN";

    /**
     * download and upload file post http
     */
    public static final String URL_FILE_DOWNLOAD = "%s/api/file/download";
    public static final String URL_FILE_UPLOAD = "%s/api/file/upload";

    /**
     * key to write and read servers info array data from user choice
     */
    public static final String SERVERS_KEY = "SERVERS_KEY";

    /**
     * Application type
     */
    public static final String APPLICATION_TYPE = "Android";

    /**
     * code of response call webservice success
     */
    public static final String RESPONSE_CODE_KEY = "code";

    /**
     * value of response call webservice success
     */
    public static final int RESPONSE_SUCCESS_CODE = 200;


    /**
     * the megabit
     */
    public static final int SPEED_MB = 0;

    /**
     * the kilobyte
     */
    public static final int SPEED_KB = 1;

    /**
     * 1 kilobyte equal 1024 byte
     */
    public static final int KILOBYTE_TO_BYTE = 1024;


    /**
     * buffer size
     */
    public static final int BUFFER = 4096;


    /**
     * key using to save the speed unit option
     */
    public static final String SPEED_OPTION_KEY = "SPEED_OPTION_KEY";

    /**
     * time expect servive finish
     */
    public static final long EXPECT_TIME_PERCENT = 20000;

    /**
     * time expect servive finish
     */
    public static final long EXPECT_TIME = 21000;

    /**
     * option speed kb
     */
    public static final int OPTION_ON = 1;

    /**
     * option speed mb
     */
    public static final int OPTION_OFF = 0;

    /**
     * default option
     */
    public static final int DEFAULT_OPTION = 0;

    /**
     * byte convert to kilobit unit
     */
    public static final double BYTE_TO_KILOBIT = 0.008;

    /**
     * kilobyte convert to megabit unit
     */
    public static final double KILOBYTE_TO_MEGABIT = 0.008;

    /**
     * k bit convert to megabit unit
     */
    public static final double KILOBIT_TO_MEGABIT = 0.001;

    /**
     * metter_kb_unit
     */
    public static final double METTER_KB_UNIT = 100;

    /**
     * kb_megabit_unit
     */
    public static final double MEGABIT_TO_KILOBYTE = 125;


    /**
     * The type use Address location
     */
    public static final int USE_ADDRESS_LOCATION = 2;

    public static final String LOCATION_DATA_EXTRA = "LOCATION_DATA_EXTRA";

    /**
     * key to save whether the terms were accepted.
     */
    public static final String TERM_ACCEPTED_KEY = "TERM_ACCEPTED";

    public static final String FETCH_TYPE_EXTRA = "com.sample.foo.simplelocationapp.FETCH_TYPE_EXTRA";
    public static final String RECEIVER = "com.sample.foo.simplelocationapp.RECEIVER";

    public static final String RESULT_DATA_KEY = "com.sample.foo.simplelocationapp.RESULT_DATA_KEY";

    public static final String HISTORY_DATA = "HISTORY_DATA";

    /**
     * key to save and get full address from geocoding.
     */
    public static final String FULL_ADDRESS = "FULL_ADDRESS";

    /**
     * key to save and get ips provider from geocoding.
     */
    public static final String IPS_PROVIDER = "IPS_PROVIDER";

    /**
     * key of the address result.
     */
    public static final String RESULT_ADDRESS = "com.sample.foo.simplelocationapp.RESULT_ADDRESS";
    public static final String EXTERNAL_IP_KEY = "EXTERNAL_IP_KEY";
    public static final String LTE = "LTE";
    public static final String CELL_4G = "CELL_4G";
    public static final String CELL_3G = "CELL_3G";
    public static final String WIFI = "WIFI";
    /**
     * int value to complete success task
     */
    public static final int SUCCESS_RESULT = 0;
    /**
     * int value to complete failure task
     */
    public static final int FAILURE_RESULT = 1;
}
