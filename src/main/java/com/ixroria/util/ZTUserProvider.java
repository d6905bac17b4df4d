/*
 * Declares a ThirdPartDataProvider that has no members of its own.
 */
package com.ixroria.util;

import com.avoscloud.leanchatlib.utils.ThirdPartUserUtils;

public class ZTUserProvider implements ThirdPartUserUtils.ThirdPartDataProvider {
}
