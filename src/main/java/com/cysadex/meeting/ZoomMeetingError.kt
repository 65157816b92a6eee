package com.cysadex.meeting
