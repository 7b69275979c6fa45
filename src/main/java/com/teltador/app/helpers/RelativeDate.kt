package com.teltador.app.helpers

import android.content.Context
import com.teltador.app.R
import java.util.Formatter
import java.util.Locale

class RelativeDate {

    companion object {

        // TODO Modify this to use correctly the plural and not the hard-coded one.

        fun toRelative(context: Context, timestamp: Long, currentTimestamp: Long = System.currentTimeMillis()): String {
            // Whole seconds, truncated, so 1999 ms gives 1; a future timestamp gives a negative
            // value and lands in the first branch.
            val difference = (currentTimestamp - timestamp) / 1000
            // Branches are tested in order, so each upper bound alone picks the unit, and every
            // count is truncated, e.g. 10799 s shows 2 hours.
            return when {
                // Less than 2 seconds
                difference < 2 -> {
                    context.getString(R.string.relative_date_one_second)
                }
                // Between 2 seconds and 60 seconds.
                difference < 60 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_second), difference)}"
                // Less than 2 minutes
                difference < 120 -> {
                    context.getString(R.string.relative_date_one_minute)
                }
                // Between 2 minutes and 60 minutes.
                difference < 3600 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_minute), difference / 60)}"
                // Less than 2 hours
                difference < 7200 -> {
                    context.getString(R.string.relative_date_one_hour)
                }
                // Between 2 hours and 24 hours.
                difference < 86400 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_hour), difference / 3600)}"
                // Less than 2 days
                difference < 172800 -> {
                    context.getString(R.string.relative_date_one_day)
                }
                // Between 2 days and 7 days.
                difference < 604800 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_day), difference / 86400)}"
                // Less than 2 weeks
                difference < 1209600 -> {
                    context.getString(R.string.relative_date_one_week)
                }
                // Between 2 weeks and 30 days.
                difference < 2592000 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_week), difference / 604800)}"
                // Less than 2 months
                difference < 5184000 -> {
                    // A month is taken as 30 days (2592000 s), so the several-month count runs
                    // from 2 to 12.
                    context.getString(R.string.relative_date_one_mouth)
                }
                // Between 2 months and 365 days.
                difference < 31557600 ->
                    "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_month), difference / 2592000)}"
                // Less than 2 years
                difference < 63115200 -> {
                    // A year is 365.25 days (31557600 s), so 400 days is under two years and shows
                    // the one-year string.
                    context.getString(R.string.relative_date_one_year)
                }
                // More than 2 years
                else -> "${Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.relative_date_several_year), difference / 31557600)}"
            }
        }
    }
}
