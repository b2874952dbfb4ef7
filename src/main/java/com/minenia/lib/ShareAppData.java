/*
 * Holds one share target's label, package name, activity class name and icon for the chooser list
 * built by ShareIntentActivity.
 */
package com.minenia.lib;

import android.graphics.drawable.Drawable;

class ShareAppData {
	
  String appName;
  String packageName;
  String className;
  Drawable icon;
  
  public ShareAppData(String appName,
      String packageName,
      String className,
      Drawable icon){
    this.appName = appName;
    this.packageName = packageName;
    this.className = className;
    this.icon = icon;
  }
  
}
