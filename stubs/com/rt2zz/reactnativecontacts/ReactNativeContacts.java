// Stand-in for react-native-contacts's ReactPackage; none of its modules is called by the app's Java code, so it brings none.
package com.rt2zz.reactnativecontacts;

import com.facebook.react.shell.MainReactPackage;

/** Brings no modules, as MainReactPackage's stand-in does. */
public class ReactNativeContacts extends MainReactPackage {
}
