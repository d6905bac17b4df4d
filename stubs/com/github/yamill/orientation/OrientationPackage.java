// Stand-in for react-native-orientation's ReactPackage; none of its modules is called by the app's Java code, so it brings none.
package com.github.yamill.orientation;

import com.facebook.react.shell.MainReactPackage;

/** Brings no modules, as MainReactPackage's stand-in does. */
public class OrientationPackage extends MainReactPackage {
}
