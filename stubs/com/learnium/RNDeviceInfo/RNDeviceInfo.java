// Stand-in for react-native-device-info's ReactPackage; none of its modules is called by the app's Java code, so it brings none.
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

/** Brings no modules, as MainReactPackage's stand-in does. */
public class RNDeviceInfo extends MainReactPackage {
}
