/*
 * Holds compile-time build constants: a version string and two boolean switches.
 */
package com.melberia.app;

/** 打包参数集中在此处。 */
final class BuildInfo {
    static final String VERSION = "2.0";
    static final boolean PLAY = false;

    static final boolean TEST_HOSTS = false;
}
