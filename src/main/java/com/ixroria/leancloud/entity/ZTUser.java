/*
 * Subclass of AVUser that adds no fields or methods of its own.
 */
package com.ixroria.leancloud.entity;

import com.avos.avoscloud.AVUser;

public class ZTUser extends AVUser {

}
