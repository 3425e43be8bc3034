package com.elteren.rentmanager;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elteren.rentmanager";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "offline";
    public static final String DISTRIBUTION_CHANNEL = "offline";
    public static final boolean STORE_DISTRIBUTION = false;
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.8.65";
    public static final int VERSION_CODE = 149;
    public static final boolean ALLOW_TEST_SECONDARY_USER = false;
    public static final boolean ALLOW_UI_TEST_BYPASS = false;
    public static final boolean ALLOW_LEGACY_DEBUG_CERT = false;
    public static final String PRODUCTION_CERT_SHA256 = "865F77DC761F8B7800BBE959BC0D62CECA436B4A3D07D8C7677DD26E94577DA2";
    public static final String ONLINE_LICENSE_PUBLIC_KEY_B64 = "MFkwEwLTNrACwe2GMQOPFrGKwo4SIPvGNxTZvLKfmS7pGzvVbHPHemp+bRpWvIUApD0aXe5c9ZKKKpxYGrbwq83zJ89/Jj31ch5K5ToaepGuZqSevfZ2OVDNjz==";
}
