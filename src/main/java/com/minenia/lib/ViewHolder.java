/*
 * Holds one list row's name label and its icon image.
 */
package com.minenia.lib;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView  txtName;
    ImageView imgIcon;

}
