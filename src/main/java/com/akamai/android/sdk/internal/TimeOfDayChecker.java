/*
 * Decides whether the current UTC time of day falls inside a time-of-day download policy. The
 * policy string from AnaUtils is parsed once, lazily, into minute-of-day ranges kept in timeSlots
 * as "start-end" text, using whole-hour syntax when it has no colon and HH:mm syntax otherwise.
 * isAllowedNow then checks the current minute against each range, and ranges that cross midnight
 * are stored as two pieces.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.akamai.android.sdk.util.AnaUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * A class that implements Time of the day downloadpolicy.
 *
 */
class TimeOfDayChecker {

    /**
     * Each entry is a StringBuffer "start-end" in minutes since midnight, both ends inclusive.
     */
    private LinkedList timeSlots = new LinkedList();
    private Context context;

    TimeOfDayChecker(Context context) {
        this.context = context;
    }

    /**
     * Slots like "22:30-01:15" become minute ranges, and an end before its start is split at
     * midnight, e.g. 1350-1439 plus 0-75. A slot without exactly one dash is ignored; one that
     * fails to parse is logged and skipped.
     */
    private void parseColonSlots(String todString) {
        String[] slots = todString.toString().split(",");
        if (slots != null) {
            for (String slot : slots) {
                try {
                    String[] startEnd = slot.split("-");
                    // 09:45-16:45
                    if (startEnd != null && startEnd.length == 2) {
                        String[] split1 = startEnd[0].split(":");
                        long in = Integer.valueOf(split1[0]) * 60
                                + Integer.valueOf(split1[1]);

                        String[] split2 = startEnd[1].split(":");
                        long out = Integer.valueOf(split2[0]) * 60
                                + Integer.valueOf(split2[1]);

                        // if crossed midnight, split interval
                        StringBuffer timeRange = new StringBuffer();
                        if (in <= out) {
                            timeRange.append(in).append("-").append(out);
                            timeSlots.add(timeRange);
                        } else {
                            timeRange.append(in).append("-").append(23 * 60 + 59);
                            timeSlots.add(timeRange);
                            timeRange = new StringBuffer();
                            timeRange.append(0).append("-").append(out);
                            timeSlots.add(timeRange);
                        }
                    }
                } catch (Exception e) {
                    Log.e("AnaTodChecker","Invalid Time of day format, skipping this slot "+todString);
                }
            }
        }
    }

    /**
     * A policy with no colon anywhere is read as whole hours; a single colon switches the whole
     * string to HH:mm parsing.
     */
    private void loadTodPolicy() {
        String todString = AnaUtils.getTodPolicy(context).trim();

        if (!todString.contains(":")) {
            parseHourSlots(todString);
        } else {
            parseColonSlots(todString);
        }
    }

    /**
     * Whole-hour slots cover their end hour entirely: "9-17" becomes 540-1079, i.e. 09:00 to
     * 17:59, and "22-2" becomes 1320-1439 plus 0-179. A lone hour "9" covers 540-599. Equal start
     * and end, or hours outside 0-24 (0-23 for a lone hour), add nothing.
     */
    private void parseHourSlots(String todString) {
        String[] slots = todString.split(",");

        for (String slot : slots) {
            String[] startEnd = slot.split("-");


            if (startEnd.length == 2) {
                try {
                    int in = Integer.valueOf(startEnd[0]);
                    int out = Integer.valueOf(startEnd[1]);

                    if (out > in && in >= 0 && in <= 24 && out >= 0 && out <= 24) {
                        StringBuffer timeRange = new StringBuffer().append(in * 60).append("-").append(out * 60 + 59);
                        timeSlots.add(timeRange);
                    } else if (out < in && in >= 0 && in <= 24 && out >= 0 && out <= 24) {
                        // if crossed midnight, split interval
                        timeSlots.add(new StringBuffer().append(in * 60).append("-").append(23 * 60 + 59));
                        timeSlots.add(new StringBuffer().append(0).append("-").append(out * 60 + 59));
                    }
                } catch (NumberFormatException e) {
                    Log.e("AnaTodChecker", "Invalid Time of day format, skipping this slot");
                }
            } else if (startEnd.length == 1) {
                try {
                    int in = Integer.valueOf(startEnd[0]);
                    if (in >= 0 && in < 24) {
                        StringBuffer timeRange = new StringBuffer().append(in * 60).append("-").append(in * 60 + 59);
                        timeSlots.add(timeRange);
                    }

                } catch (NumberFormatException e) {
                    Log.e("AnaTodChecker", "Invalid Time of day format, skipping this slot" + todString);
                }
            } else {
                // A slot with more than one dash ends parsing, so no later slots in the string are
                // loaded.
                return;
            }
        }
    }

    private boolean isCurrentTimeInSlot() {

        try {
            // The clock is read in UTC, so policy hours are matched against UTC rather than the
            // device's local time.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
            String now = formatter.format(System.currentTimeMillis());

            for (Iterator iterator = timeSlots.iterator(); iterator.hasNext(); ) {
                StringBuffer slot = (StringBuffer) iterator.next();

                String[] split = slot.toString().split("-");

                if (split != null && split.length == 2) {

                    long in = Integer.valueOf(split[0]);
                    long out = Integer.valueOf(split[1]);

                    String[] hh_mm_ss_now = now.split(":");
                    long total_now = Integer.valueOf(hh_mm_ss_now[0])
                            * 60 + Integer.valueOf(hh_mm_ss_now[1]);

                    if ((in <= total_now && total_now <= out)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }


        // Reached when no slot matches, no slots exist, or a slot fails to parse, which aborts the
        // whole loop; each of these denies the download.
        return false;
    }


    /**
     * Slots load on the first call and are then reused, so later policy changes are not seen; if
     * the policy yields no slots it is reread on every call and the answer is false.
     */
    public boolean isAllowedNow() {

        if (timeSlots.isEmpty()) {
            loadTodPolicy();
        }

        return isCurrentTimeInSlot();
    }

}
