// Stand-in for react-native-i18n's ReactPackage; none of its modules is called by the app's Java code, so it brings none.
package com.i18n.reactnativei18n;

import com.facebook.react.shell.MainReactPackage;

/** Brings no modules, as MainReactPackage's stand-in does. */
public class ReactNativeI18n extends MainReactPackage {
}
