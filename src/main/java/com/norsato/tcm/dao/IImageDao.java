/*
 * Declares image storage keyed by URL string; it does not extend IBaseDao.
 */
package com.norsato.tcm.dao;

import android.graphics.drawable.Drawable;

import com.norsato.tcm.domain.Image;

import java.util.List;

public interface IImageDao {

	List<Image> getImages();
	boolean save(String url);
	Drawable getImageByUrl(String string);
	void delete(String url);
}
