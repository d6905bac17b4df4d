// Stand-in for m4m's IEglUtil: the GL helper handed to effects; ffmpeg draws here, so it has no members.
package org.m4m.domain.graphics;

public interface IEglUtil {
}
