package com.valravik.android.inapp.dto;

import java.util.ArrayList;

/**
 * The headers of the messages handed to the in-app dialog.
 */
public class MetadataList extends ArrayList<Metadata> {
}
