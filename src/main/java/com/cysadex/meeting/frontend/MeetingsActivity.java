package com.cysadex.meeting.frontend;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A screen that shows a meeting. The password expiry dialog is not shown over it.
 */
public class MeetingsActivity extends AppCompatActivity
{
}
