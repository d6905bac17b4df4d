/*
 * Declares no methods, so implementing it adds nothing but the type.
 */
package com.ixroria.view.photoview;

public interface IPhotoView {
     
}
