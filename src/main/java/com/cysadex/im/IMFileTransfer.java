package com.cysadex.im;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.ManagedCursor;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * Utility class with static methods for the purpose of working with any active file transfers.
 * This includes cancellation, provision of the temp directory, and retrieval of inbound
 * FileTransferRequests and OutgoingFileTransfer objects so that we can call accept(), reject(),
 * cancel() or just read details.
 */
public class IMFileTransfer
{
	private static final Logger log = new Logger(IMFileTransfer.class);

	/**
	 * The maximum size (in bytes) of file that we will attempt to attach to a message (2GB).
	 */
	public static final long MAX_FILE_SIZE = 2147483648L;

	/**
	 * Temp directory for receiving file transfers.
	 */
	private static final String FILE_TRANSFER_INBOUND_TEMP_DIRECTORY = "filetransfer";

	/**
	 * In-progress inbound file transfer requests, keyed by attachment ID.
	 * Access to the cache is synchronized.
	 */
	private static final HashMap<Long,FileTransferRequest> sInboundFileTransfers =
		new HashMap<Long, FileTransferRequest>();

	/**
	 * In-progress outgoing file transfers, keyed by attachment ID.
	 * Access to the cache is synchronized.
	 */
	private static final HashMap<Long,OutgoingFileTransfer> sOutgoingFileTransfers =
		new HashMap<Long, OutgoingFileTransfer>();

	/**
	 * Not instantiable; all state lives in the two static maps, each guarded by its own monitor.
	 */
	private IMFileTransfer()
	{
		// private constructor that does nothing; enforces the static-only semantics of this class
	}

	/**
	 * Cache inbound request for file transfer with the given ID.
	 * @param request Inbound file transfer request.
	 * @param attachmentId attachment ID of the item.
	 */
	public static void cacheInboundFileTransfer(FileTransferRequest request,
		long attachmentId)
	{
		synchronized (sInboundFileTransfers)
		{
			log.i("Cache inbound FT item ", attachmentId);
			sInboundFileTransfers.put(attachmentId, request);
		}
	}

	/**
	 * Cache outgoing file transfer with the given ID.
	 * @param transfer Outgoing file transfer.
	 * @param attachmentId attachment ID of the item.
	 */
	public static void cacheOutgoingFileTransfer(OutgoingFileTransfer transfer,
		long attachmentId)
	{
		synchronized (sOutgoingFileTransfers)
		{
			log.i("Cache outgoing FT item ", attachmentId);
			sOutgoingFileTransfers.put(attachmentId, transfer);
		}
	}

	/**
	 * Mark an outgoing file transfer as complete (it is no longer in progress).
	 * @param attachmentId internal identifier for file transfer
	 */
	public static void markOutgoingFileTransferComplete(long attachmentId)
	{
		synchronized (sOutgoingFileTransfers)
		{
			log.i("Decache outgoing FT item ", attachmentId, " because transfer complete");
			sOutgoingFileTransfers.remove(attachmentId);
		}
	}

	/**
	 * Reject a file transfer. This method is used when the user has been prompted
	 * to accept an inbound file transfer and has rejected it.
	 * @param context context.
	 * @param attachmentId identity of the file transfer.
	 */
	public static void rejectFileTransfer(Context context,  long attachmentId)
	{
		synchronized (sInboundFileTransfers)
		{
			FileTransferRequest request = sInboundFileTransfers.get(attachmentId);
			if (request == null)
			{
				log.w("Lost inbound file transfer request for id ", attachmentId);
			}
			else
			{
				// The status is set before the entry is removed and rejected. The analytics event
				// below is logged even when the request was not found.
				setStatusForFileTransfer(context, attachmentId, 5);

				log.i("Decache inbound FT item ", attachmentId, " because user rejected it");
				sInboundFileTransfers.remove(attachmentId);
				request.reject();
			}

			AnalyticsAgent.logEvent("FT reject file",
				                    "direction", "receive");
		}
	}

	/**
	 * Accept a file transfer. This method is used when the user has been prompted
	 * to accept an inbound file transfer and has accepted it.
	 * @param context context.
	 * @param attachmentId identity of the item that originated this receipt.
	 * @return ChatConnectionResult.SUCCESS.
	 */
	public static ChatConnectionResult acceptFileTransfer(Context context,  long attachmentId)
	{
		FileTransferRequest requestTmp;
		// This method always returns SUCCESS, including when the request is lost or the directory
		// cannot be created.
		final ChatConnectionResult result = ChatConnectionResult.SUCCESS;
		// The lock is held only for the lookup, so accept() and the status update do not block
		// other users of the map.
		synchronized (sInboundFileTransfers)
		{
			requestTmp = sInboundFileTransfers.get(attachmentId);
		}
		// Copied into a final variable so the anonymous Thread can capture it.
		final FileTransferRequest request = requestTmp;
		if (request == null)
		{
			// Lost the request. There's not much we can do here. We just log.
			log.w("Lost inbound file transfer request for item ", attachmentId);
		}
		else
		{
			setStatusForFileTransfer(context, attachmentId, 1);
			// Keeps only the last path element of the name the peer sent, so the file is always
			// created directly inside tempDirectory.
			String tempFileName = new File(request.getFileName()).getName();
			final IncomingFileTransfer incomingTransfer = request.accept();
			File tempDirectory = new File(context.getFilesDir(), FILE_TRANSFER_INBOUND_TEMP_DIRECTORY);
			if (tempDirectory.exists() || tempDirectory.mkdirs())
			{
				// Splits only at the last dot when non-dot characters follow it. For example,
				// "a.b.txt" gives "a.b" and "txt", "name" gives just "name", and "file." is not
				// split, so it gets no extension part.
				String[] splitName = tempFileName.split("\\.(?=[^\\.]+$)");
				String namePart = splitName[0];
				String extensionPart = splitName.length > 1 ? "." + splitName[1] : "";
				// Clashing names get a negative suffix before the extension, e.g. "photo.jpg"
				// becomes "photo-1.jpg", then "photo-2.jpg", until no file with that name exists.
				int counter = -1;
				File transfered;
				while ((transfered = new File(tempDirectory, tempFileName)).exists())
				{
					tempFileName = namePart + counter + extensionPart;
					--counter;
				}

				// This is a final copy of the chosen file for the background thread.
				final File transferedF = transfered;
				final ContentResolver resolver = context.getContentResolver();

				// Receive the file on a background thread.
				Thread t = new Thread("FileTransfer: " + tempFileName)
				{
					@Override
					public void run()
					{
						// Receive the file from the remote XMPP client.
						InputStream inputStream = null;
						OutputStream outputStream = null;
						long bytesReceived = 0;
						boolean cancelled = false;
						boolean error = true;
						try
						{
							inputStream = incomingTransfer.recieveFile();
							try
							{
								outputStream = new BufferedOutputStream(
									new FileOutputStream(transferedF));
								byte[] buffer = new byte[8096];
								int bytesRead = 0;
								// Cancellation is detected only by the entry leaving
								// sInboundFileTransfers, which cancelInboundFileTransfer does. The
								// flag is checked after each read, so once it is set, one more
								// buffer may be read but it is never written.
								while (((bytesRead = inputStream.read(buffer)) > 0)
									&& !cancelled)
								{
									outputStream.write(buffer, 0, bytesRead);
									bytesReceived += bytesRead;

									// Check that we haven't cancelled the FileTransfer (user hit cancel in the UI)
									cancelled = !isLiveInboundFileTransfer(attachmentId);
								}

								if (cancelled)
								{
									incomingTransfer.cancel();
								}

								// A short byte count, whether from a user cancel or from the
								// stream ending early, is reported as cancelled (status 3) rather
								// than an error, and the file is not added.
								if (bytesReceived != incomingTransfer.getFileSize())
								{
									cancelled = true;
									log.i("FT cancelled, only received ", bytesReceived, " of ",
										incomingTransfer.getFileSize(), " for item ", attachmentId);
								}

								// The transfer finished without an exception
								error = false;
							}
							catch (Exception e)
							{
								log.w("Exception when receiving file for item ", attachmentId, ", ", e);
							}

							// Closing flushes the BufferedOutputStream, so this must happen before
							// the file is handed to addFileTransfer.
							CloseableUtils.safeClose(outputStream);
							CloseableUtils.safeClose(inputStream);

							if (!error && !cancelled)
							{
								// Add the received file as the attachment for this item.
								Uri attachment = Uri.fromFile(transferedF);
								IMProvider.addFileTransfer(context, resolver, attachment, attachmentId);
								AnalyticsAgent.logEvent("FT receive file",
									                    "file size", bytesReceived);
							}
						}
						catch (XMPPException e)
						{
							log.exception("XMPP error in file transfer API", e);
							error = true;
						}
						catch (Throwable t)
						{
							log.exception("Failure in file transfer API", t);
							error = true;
						}

						// This runs on every outcome, including success. Whatever is kept from the
						// received file must be taken by addFileTransfer before this point.
						transferedF.delete();

						// Status values set in this class: 1 on accept, 2 on completion, 3 on
						// cancel, 4 on error, 5 on reject.
						int status = (cancelled ?
									  3 :
									  (error ?
									   4 :
									   2));

						// Cancel paths log their own decache message, either in
						// cancelInboundFileTransfer or at the short-count check.
						if (!cancelled)
						{
							log.i("Decache inbound FT item ", attachmentId,
								  " because accept ", error ? "hit an error" : "completed");
						}
						setStatusForFileTransfer(context, attachmentId, status);

						if (cancelled || error)
						{
							String logEvent = error ? "FT error" : "FT cancelled";
							AnalyticsAgent.logEvent(logEvent,
		     							            "direction", "send");
						}

						// The entry is removed last. While the thread runs, its presence is what
						// keeps the transfer live. If a cancel already removed it, this does
						// nothing.
						synchronized (sInboundFileTransfers)
						{
							sInboundFileTransfers.remove(attachmentId);
						}
					}
				};

				// And away we go
				t.start();
			}
			else
			{
				log.e("Failed to create directory for inbound file for item ", attachmentId);
			}
		}

		return result;
	}

	/**
	 * Update the status for the FileTransfer item in the Attachment table.
	 *
	 * @param context The Android Context.
	 * @param attachmentId The id of the file to be modified.
	 * @param status Status to set for the file transfer.
	 */
	private static void setStatusForFileTransfer(Context context, long attachmentId, int status)
	{
		ContentResolver resolver = context.getContentResolver();
		// Only the first row returned for the attachment URI is used. If there is no row, no
		// status is written.
		Cursor attachments = ManagedCursor.query(resolver,
			IMUtils.getAttachmentUriForIm(attachmentId), null);
		if (attachments != null && attachments.moveToFirst())
		{
			int idIndex = attachments.getColumnIndex("_id");
			long id = attachments.getLong(idIndex);
			XmppImProcessor.updateFileTransferStatus(resolver, id, status);
		}
		CloseableUtils.safeClose(attachments);
	}

	/**
	 * Is there an inbound file transfer with this ID that is still alive?
	 * @param attachmentId external ID of file transfer.
	 * @return true iff there is an active file transfer with that ID.
	 */
	public static boolean isLiveInboundFileTransfer(long attachmentId)
	{
		synchronized (sInboundFileTransfers)
		{
			return sInboundFileTransfers.get(attachmentId) != null;
		}
	}

	/**
	 * Is there an outgoing file transfer with this ID in progress?
	 * @param attachmentId external ID of file transfer.
	 * @return true iff there is an in progress file transfer with that ID.
	 */
	public static boolean isLiveOutgoingFileTransfer(long attachmentId)
	{
		synchronized (sOutgoingFileTransfers)
		{
			return sOutgoingFileTransfers.get(attachmentId) != null;
		}
	}

	/**
	 * Cancel an inbound file transfer. Even if the transfer is no longer cached
	 * we ensure that the status is updated.
	 * @param context context.
	 * @param attachmentId identity of the file transfer.
	 */
	public static void cancelInboundFileTransfer(Context context, long attachmentId)
	{
		synchronized (sInboundFileTransfers)
		{
			// Only decache the inbound item if it is still in the map
			if (isLiveInboundFileTransfer(attachmentId))
			{
				log.i("Decache inbound FT item ", attachmentId," because it was cancelled/deleted");
				sInboundFileTransfers.remove(attachmentId);
			}
		}

		// Make sure we update the status of the item on the UI
		setStatusForFileTransfer(context, attachmentId, 3);
	}

	/**
	 * Cancel an outgoing file transfer. This should be called if the user deletes a transfer that
	 * is in progress. Even if we aren't able to cancel the file transfer
	 * in the stack we ensure that the status is updated.
	 * @param context context.
	 * @param attachmentId identity of the file transfer.
	 */
	public static void cancelOutgoingFileTransfer(Context context, long attachmentId)
	{
		synchronized (sOutgoingFileTransfers)
		{
			// Only try to cancel the file in the stack if it is still in the map
			if (isLiveOutgoingFileTransfer(attachmentId))
			{
				OutgoingFileTransfer transfer = sOutgoingFileTransfers.get(attachmentId);
				log.i("Decache outgoing FT item ", attachmentId," because it was cancelled/deleted");
				sOutgoingFileTransfers.remove(attachmentId);
				// The entry is removed before cancel(), so isLiveOutgoingFileTransfer already
				// reports false while the stack cancels.
				transfer.cancel();
			}
		}

		// Make sure we update the status of the item on the UI
		setStatusForFileTransfer(context, attachmentId, 3);
	}

	/**
	 * Cancel any live file transfer with given ID (either inbound or outgoing).
	 *
	 * @param context context.
	 * @param attachmentId identity of the file transfer.
	 */
	public static void deleteFileTransfer(Context context, long attachmentId)
	{
		// Cancel the transfer in case it is still alive.
		cancelInboundFileTransfer(context, attachmentId);
		// Both directions are tried, because an ID is only in one of the maps and each cancel sets
		// status 3 regardless.
		cancelOutgoingFileTransfer(context, attachmentId);
	}

	/**
	 * Cancel any live file transfer (either inbound or outgoing).
	 * @param context Context.
	 */
	public static void cancelAllTransfers(Context context)
	{
		log.i("Cancel any active file transfers");

		synchronized (sInboundFileTransfers)
		{
			// The keys are copied because cancelInboundFileTransfer removes entries. Iterating the
			// live key set while doing so would throw ConcurrentModificationException. The lock is
			// held across every cancel, including its status update.
			Set<Long> ids = new HashSet<Long>(sInboundFileTransfers.keySet());
			for (long id : ids)
			{
				cancelInboundFileTransfer(context, id);
			}
		}

		synchronized (sOutgoingFileTransfers)
		{
			Set<Long> ids = new HashSet<Long>(sOutgoingFileTransfers.keySet());
			for (long id : ids)
			{
				cancelOutgoingFileTransfer(context, id);
			}
		}
	}

	/**
	 * Cancel any live file transfers with a peer matching the given JID (either inbound or outgoing).
	 * @param context Context.
	 * @param jid JID whose active transfers we are cancelling.
	 */
	public static void cancelAllTransfersForJid(Context context, String jid)
	{
		log.i("Delete all active transfers for: ", jid);

		synchronized (sInboundFileTransfers)
		{
			Set<Long> ids = new HashSet<Long>(sInboundFileTransfers.keySet());
			for (long id : ids)
			{
				// This is a prefix match, so a bare JID also matches requestors that carry a
				// resource after it.
				if (sInboundFileTransfers.get(id).getRequestor().startsWith(jid))
				{
					cancelInboundFileTransfer(context, id);
				}
			}
		}

		synchronized (sOutgoingFileTransfers)
		{
			Set<Long> ids = new HashSet<Long>(sOutgoingFileTransfers.keySet());
			for (long id : ids)
			{
				if (sOutgoingFileTransfers.get(id).getPeer().startsWith(jid))
				{
					cancelOutgoingFileTransfer(context, id);
				}
			}
		}
	}


	/**
	 * Deletes all attachments associated with file transfer (including completed transfers)
	 *
	 * @param context Android ApplicationContext.
	 * @param deleteAll Delete all previously received attachments too.
	 */
	public static void clearFileTransferAttachments(Context context, boolean deleteAll)
	{
		// Delete all completed file transfers in the attachment directory.
		if (deleteAll)
		{
			File attachmentDir = IMProvider.attachmentDirectory(context);
			clearDirectory(attachmentDir);
		}

		File tempFTDir = new File(context.getFilesDir(), FILE_TRANSFER_INBOUND_TEMP_DIRECTORY);
		clearDirectory(tempFTDir);
	}

	/**
	 * Delete all file transfer items in a single directory.
	 *
	 * @param directory The directory that contains the file transfer attachments.
	 */
	private static void clearDirectory(File directory)
	{
		if (directory.exists())
		{
			File[] list = directory.listFiles();
			// Only direct entries are deleted. A non-empty subdirectory would stay.
			for (File file : list)
			{
				log.i("Delete File Transfer attachment: ", file.getName(), ", size=", file.length());
				file.delete();
			}
		}
	}

	public static void dumpFileTransferDirectory(Context context)
	{
		log.i("*********************** BEGIN FILE TRANSFER DUMP ***********************");
		final File attachmentDir = IMProvider.attachmentDirectory(context);
		log.i("Attachments Directory (Filename is the ID in the AttachmentTable):");
		logDirectory(attachmentDir);

		final File tempFTDir = new File(context.getFilesDir(), FILE_TRANSFER_INBOUND_TEMP_DIRECTORY);
		log.i("Temporary Directory:");
		logDirectory(tempFTDir);

		log.i("Active Inbound Transfers:");
		logInboundFileTransfers();

		log.i("Active Outgoing Transfers:");
		logOutgoingFileTransfers();

		log.i("*********************** END FILE TRANSFER DUMP *************************");
	}

	private static void logInboundFileTransfers()
	{
		synchronized (sInboundFileTransfers)
		{
			if (sInboundFileTransfers.isEmpty())
			{
				log.i("  No inbound transfers in progress");
			}
			else
			{
				for (long id : sInboundFileTransfers.keySet())
				{
					FileTransferRequest request = sInboundFileTransfers.get(id);
					log.i("  Item ", id,
						", filename=", request.getFileName(),
						", mime=", request.getMimeType(),
						", size=", request.getFileSize(),
						", rJID=", request.getRequestor());
				}
			}
		}
	}

	private static void logOutgoingFileTransfers()
	{
		synchronized (sOutgoingFileTransfers)
		{
			if (sOutgoingFileTransfers.isEmpty())
			{
				log.i("  No outgoing transfers in progress");
			}
			else
			{
				for (long id : sOutgoingFileTransfers.keySet())
				{
					OutgoingFileTransfer transfer = sOutgoingFileTransfers.get(id);
					log.i("  Item ", id,
							", filename=", transfer.getFileName(),
							", size=", transfer.getFileSize(),
							", sent=", transfer.getBytesSent(),
							", rJID=", transfer.getPeer(),
							", error=", transfer.getError());
				}
			}
		}
	}

	private static void logDirectory(File dir)
	{
		if (dir.exists())
		{
			File[] list = dir.listFiles();
			if (list.length == 0)
			{
				log.i("  Directory is empty");
			}
			else
			{
				// SimpleDateFormat is not thread-safe, so a local instance is made per call rather
				// than a shared static.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.ENGLISH);
				for (File file : list)
				{
					// lastModified() milliseconds are passed as a Number, which DateFormat formats
					// as a date.
					log.i("  Filename=", file.getName(), ", size=", file.length(),
						  ", modified=", fmt.format(file.lastModified()));
				}
			}
		}
		else
		{
			log.i("  Directory does not exist");
		}
	}
}
