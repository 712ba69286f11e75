// Stand-in for the Box Android SDK (not served by any registry): the items of a folder.
package com.box.androidsdk.content.models;

import java.util.ArrayList;

public class BoxListItems extends ArrayList<BoxItem> {
}
