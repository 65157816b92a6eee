// Stand-in for the Zoom SDK's InMeetingEventHandler: answers a meeting's question (the app gives none).
package us.zoom.sdk;

public interface InMeetingEventHandler
{
}
