package com.cysadex.im.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cysadex.common.ManagedCursor;
import com.cysadex.im.AttachmentType;
import com.cysadex.im.IMProvider;
import com.cysadex.im.IMUtils;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;
import com.cysadex.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.MessageBuilder;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.field.ContentTypeField;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.message.MessageImpl;
import org.apache.james.mime4j.message.MultipartImpl;
import org.apache.james.mime4j.storage.StorageBodyFactory;
import org.apache.james.mime4j.storage.StorageOutputStream;
import org.apache.james.mime4j.stream.Field;

/**
 * Utility class for handling MIME bodies with attachments (used for MMS
 * attachments).
 */
public class MimeUtils
{

  private static final Logger log = new Logger(MimeUtils.class);
  /**
   * Parts of these types are skipped when unpacking. Matching is case-insensitive because the part
   * type is lower-cased first.
   */
  private static final Set<String> BLACKLISTED_MIME_TYPES = new HashSet<String>(
                                                                                Arrays.asList("application/smil"));

  /**
   * These filenames mark the recipients part and the text part. unpackMimeBody finds those parts
   * only by these names, so the writing and reading sides must agree.
   */
  private static final String ACCESSION_RECIPIENTS_PART_FILENAME = "accession_recipients_part";
  private static final String ACCESSION_TEXT_BODY_PART_FILENAME = "accession_text_body_part";

  // Filename treated as 'no filename known' for a MIME body part
  private static final String AMS_DEFAULT_FILENAME = "unknown";

  private MimeUtils()
  { // Prohibit instantiation
  }

  /**
   * Returns a MIME multipart/mixed body for sending to AMS
   * @param context the Android context to use
   * @param conversationIds comma-separated list of recipients for the message
   * @param body the text body of the message to be sent
   * @param attachmentId the ID of the attachment as saved in the Attachments
   *                     database table
   * @return a MIME body containing the text message we want to send and the
   *         attachment, stored as a String.
   */
  public static String addAttachmentToBody(Context context,
                                           String conversationIds,
                                           String body,
                                           long attachmentId)
  {
    MessageImpl mimeMessage = new MessageImpl();

    Multipart multipart = new MultipartImpl("mixed");
    StorageBodyFactory sbf = new StorageBodyFactory();

    // An empty string adds no recipients part; a null string throws.
    if (conversationIds.length() > 0)
    {
      // Create a MIME body part for containing recipient information
      BodyPart recipients = createTextPart(sbf, conversationIds, ACCESSION_RECIPIENTS_PART_FILENAME);
      multipart.addBodyPart(recipients);
    }

    if (body.length() > 0)
    {
      // Create a MIME body part for the text message itself
      BodyPart textPart = createTextPart(sbf, body, ACCESSION_TEXT_BODY_PART_FILENAME);
      multipart.addBodyPart(textPart);
    }

    // May add nothing if the attachment row is missing, unreadable or over the size limit. The
    // message is still built without it.
    addAttachmentToMultipart(context, multipart, sbf, attachmentId);

    mimeMessage.setMultipart(multipart);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try
    {
      new DefaultMessageWriter().writeMessage(mimeMessage, os);
    }
    catch (IOException e)
    {
      log.i("Exception writing HttpEntity for send", e);
    }

    // Text parts are quoted-printable and the attachment is base64, so the written bytes are plain
    // ASCII in the default charset.
    String messageBody = new String(os.toByteArray());
    log.i("Message body size:", messageBody.length());
    return messageBody;
  }

  /**
   * Add an attachment to the multipart object being constructed for a new MMS
   * send.
   */
  private static void addAttachmentToMultipart(Context context,
                                               Multipart multipart,
                                               StorageBodyFactory sbf,
                                               long attachmentId)
  {
    // Create a MIME body part for the included image/attachment,
    // block it if it is bigger than permitted.
    // Note: abort rather than auto-resizing

    Uri uri = IMUtils.getAttachmentUriForIm(attachmentId);

    ContentResolver cr = context.getContentResolver();

    InputStream stream = null;

    // A null or empty cursor adds no attachment part. The cursor is closed either way.
    Cursor cursor = ManagedCursor.query(cr, uri, null);
    if (cursor != null && cursor.moveToFirst())
    {
      String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
      // The return value is not used
      AttachmentType.fromMimeType(mimeType);
      String fileName = cursor.getString(cursor.getColumnIndex("external_filename"));
      long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
      // The bytes are read through ATTACHMENT_CONTENT_URI using the row's _id, not through the IM
      // Uri queried above.
      Uri contentUri = ContentUris.withAppendedId(IMProvider.ATTACHMENT_CONTENT_URI, rowId);

      try
      {
        ContentResolver resolver = context.getContentResolver();

        // Bytes of the attachment
        stream = resolver.openInputStream(contentUri);
        byte[] rawAttachmentBytes = MmsUtils.getBytesFromInputStream(stream);

        // Limit is 2097152 bytes, which is 2 × 1024 × 1024 (2 MiB). A larger attachment is
        // dropped, not resized, so a 3 MiB file leaves the message with no attachment part.
        log.i("Raw attachment bytes:", rawAttachmentBytes.length);

        AttachmentType attachmentTypeOfBytes = AttachmentType.IMAGE;

        // Filter out those files too big to send.
        if(rawAttachmentBytes.length > 2097152)
        {
          log.i("Attachment ",
                fileName,
                " length ",
                rawAttachmentBytes.length,
                " is more than size limit ",
                2097152,
                " - dropping attachment");
        }
        else
        {
          // Use base-64 encoding to store the attachment in the MIME body
          BodyPart mimePart = createBase64Part(sbf, rawAttachmentBytes, mimeType, fileName);

          // createBase64Part returns null when writing to storage failed.
          if(mimePart != null)
          {
            multipart.addBodyPart(mimePart);
          }
        }
      }
      catch (IOException e)
      {
        log.i("Exception adding attachment to message for send", e);
      }

      CloseableUtils.safeClose(stream);
    }
    CloseableUtils.safeClose(cursor);
  }

  private static BodyPart createTextPart(StorageBodyFactory sbf, String bodyText, String filename)
  {
    TextBody bodyPartBody = sbf.textBody(bodyText, "UTF-8");
    BodyPart bodyPart = new BodyPart();
    bodyPart.setText(bodyPartBody);
    // The filename set here is what unpackMimeBody uses to recognise the part, not a real file.
    bodyPart.setContentTransferEncoding("quoted-printable");
    bodyPart.setFilename(filename);

    return bodyPart;
  }

  /**
   * Returns null if the data cannot be written to the factory's storage.
   */
  private static BodyPart createBase64Part(StorageBodyFactory sbf,
                                           byte[] data,
                                           String mimeType,
                                           String filename)
  {
    BodyPart bodyPart = null;

    try
    {
      StorageOutputStream outputStream = sbf.getStorageProvider().createStorageOutputStream();
      outputStream.write(data);
      BinaryBody binaryBody = sbf.binaryBody(outputStream.toStorage());

      bodyPart = new BodyPart();
      bodyPart.setBody(binaryBody, mimeType);
      bodyPart.setContentTransferEncoding("base64");
      bodyPart.setFilename(filename);
    }
    catch (IOException e)
    {
      log.i("createBase64Part - IOException", e);
    }

    return bodyPart;
  }

  /**
   * Returns the decoded text body, or "" if there is none or parsing fails. Fills allBodyParts
   * with "conversationId", "fileName", "mimeType" and "bytes" as found. With several attachment
   * parts, later ones overwrite earlier keys. "fileName" is only written when known, so it can be
   * left over from an earlier part.
   */
  public static String unpackMimeBody(String rawBody, Map<String, Object> allBodyParts) {
    String textBody = "";

    MessageBuilder mb = new DefaultMessageBuilder();
    try
    {
      // Encodes the raw body with the platform default charset before parsing.
      Message mimeMessage = mb.parseMessage(new ByteArrayInputStream(rawBody.getBytes()));
      if(mimeMessage.isMultipart())
      {
        Multipart multipart = (Multipart)mimeMessage.getBody();
        List<Entity> bodyParts = multipart.getBodyParts();
        log.i("unpackMimeBody - ", bodyParts.size(), " parts");

        for (Entity bodyPart : bodyParts)
        { // Check if Entity is the recipient list for the message or a piece of message content
          log.i("unpackMimeBody - ", bodyPart);
          String bodyPartFilename = ((BodyPart)bodyPart).getFilename();
          if (bodyPartFilename != null &&
              bodyPartFilename.equals(ACCESSION_RECIPIENTS_PART_FILENAME))
          {  // Recipient list
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ((TextBody)((BodyPart)bodyPart).getBody()).writeTo(os);
            String recipients = os.toString();
            allBodyParts.put("conversationId", recipients);
            log.i("unpackMimeBody - recipients ", recipients);
          } // body/recipient part
          else if (bodyPartFilename != null &&
                   bodyPartFilename.equals(ACCESSION_TEXT_BODY_PART_FILENAME))
          {
            // MMS text body part
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ((TextBody)((BodyPart)bodyPart).getBody()).writeTo(os);
            // If decoding fails, this stays empty and the text body becomes "".
            byte[] textBodyBytes = new byte[] {};
            byte[] rawBytes = os.toByteArray();
            // The message builder has already decoded the transfer encoding of
            // a text body, so use its bytes as they are
            if(((BodyPart)bodyPart).getBody() instanceof TextBody)
            {
              textBodyBytes = rawBytes;
            }
            else
            {
              // Any decoding failure is logged and tolerated so the recipients and attachment
              // parts are still unpacked.
              try
              {
                // Throws MMSDecoderException if the quoted printable encoding was bad
                textBodyBytes = MMSQuotedPrintableCodecPort.decodeQuotedPrintable(rawBytes);
              }
              // It's not best practice to catch a generic exception but since
              // we can continue working if we fail for some reason here we do
              catch(Exception e)
              {
                log.exception("unpackMimeBody - decoding exception ", e);
              }
            }
            textBody = new String(textBodyBytes);
            log.i("unpackMimeBody - textBody ", textBody);
          }
          else
          {  // MMS attachment part
            // Attachment parts are any parts not named as the recipients or text part.
            String mimeType = ((BodyPart)bodyPart).getMimeType();
            if(!BLACKLISTED_MIME_TYPES.contains(mimeType.toLowerCase(Locale.US)))
            {
              String fileName = ((BodyPart)bodyPart).getFilename();
              // "unknown" counts as no filename, so the Content-Type "Name" parameter is tried
              // instead.
              if((fileName == null) ||
                 fileName.equals(MimeUtils.AMS_DEFAULT_FILENAME))
              {
                // No usable filename, so fall back to the "Name" parameter
                // of the Content-Type header if there is one
                Field contentTypeField = (((BodyPart)bodyPart).getHeader()).getField("Content-Type");
                if(contentTypeField instanceof ContentTypeField)
                {
                  String headerEntry = ((ContentTypeField) contentTypeField).getParameter("Name");

                  if(!Strings.isEmpty(headerEntry))
                  {
                    fileName = headerEntry;
                  }
                }
              }

              // Filenames can be a path, so use only the last part of it
              if (fileName != null)
              {
                // Keeps only the last path segment, e.g. "images/photo.jpg" gives "photo.jpg".
                String[] parts = fileName.split(File.separator);
                fileName = parts[parts.length-1];
                allBodyParts.put("fileName", fileName);
              }
              // The MIME type is recorded even when no filename was found.
              allBodyParts.put("mimeType", mimeType);
              // Copy the bytes of the body rather than storing the stream
              if(((BodyPart)bodyPart).getBody() instanceof BinaryBody)
              {
                // The bytes are copied out so the map does not depend on the parsed body's
                // storage.
                BinaryBody binBody = (BinaryBody)(((BodyPart)bodyPart).getBody());
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                binBody.writeTo(os);
                allBodyParts.put("bytes", os.toByteArray());
              }
              else if(((BodyPart)bodyPart).getBody() instanceof TextBody)
              {
                TextBody textBodyContainer = (TextBody)(((BodyPart)bodyPart).getBody());
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                textBodyContainer.writeTo(os);
                allBodyParts.put("bytes", os.toByteArray());
              }
            }
          } // MMS attachment part
        }
      }
      else
      {
        log.i("unpackMimeBody - not multipart!");
      }
    }
    catch (MimeException e)
    {
      log.i("unpackMimeBody - MimeException ", e);
    }
    catch (IOException e)
    {
      log.i("unpackMimeBody - IOException ", e);
    }

    return textBody;
  }

  // Exception class to simplify failure handling in MMS quoted printable decoding
  private static class MMSDecoderException extends Exception
  {
    private static final long serialVersionUID = 9195734138457013527L;

    public MMSDecoderException(String msg)
    {
      super(msg);
    }
  }

  // Minimal quoted-printable decoder for MMS text bodies
  public static class MMSQuotedPrintableCodecPort
  {
    private static final byte ESCAPE_CHAR = '=';

    private MMSQuotedPrintableCodecPort()
    {
      // Prevent instantiation
    }

    /**
     * <p>
     * Decodes an array quoted-printable characters into an array of original
     * bytes. Escaped characters are converted back to their original
     * representation (removing the '=' signs)
     * </p>
     *
     * @param bytes
     *            A byte array of quoted-printable characters
     * @return A byte array of decoded data
     * @throws MMSDecoderException
     *             Thrown if the quoted printable sequence is malformed
     */
    public static byte[] decodeQuotedPrintable(byte[] bytes)
      throws MMSDecoderException
    {
      // A null input gives null output rather than an exception.
      if (bytes == null)
      {
        return null;
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      for (int i = 0; i < bytes.length; i++)
      {
        byte b = bytes[i];
        switch (b)
        {
        // Only '=' characters get processed
        case ESCAPE_CHAR:
          // Only "=" followed by a bare line feed is a soft line break. "=\r\n" reaches the hex
          // check below, where '\r' is not a hex digit, and throws. A trailing "=" with too few
          // bytes after it ends in the out-of-bounds catch.
          try
          {
            // A soft line-break "=\n" ("=" followed by the line-feed char)
            // is skipped
            if((char)bytes[i+1] == '\n')
            {
              // The line-feed isn't written to our output
              i++;
            }
            else
            {
              // The escaped character is two hex digits; parse them to
              // reach the original character
              int quotedChar1 = (char)bytes[++i];
              // Character.digit accepts either case, e.g. "=3d" and "=3D" both decode.
              int u = Character.digit((char)quotedChar1, 16);
              int quotedChar2 = (char)bytes[++i];
              int l = Character.digit((char)quotedChar2, 16);

              if (u == -1 || l == -1)
              {
                throw new MMSDecoderException("Invalid quoted-printable encoding - bad chars after = ");
              }
              // Combines the two hex digits into one byte, e.g. "=3D" gives u = 3 and l = 13, so
              // (3 << 4) + 13 = 61, which is '='.
              buffer.write((char) ((u << 4) + l));
            }
          }
          catch (ArrayIndexOutOfBoundsException e)
          {
            throw new MMSDecoderException("Invalid quoted-printable encoding - too few chars after =");
          }
          break;
        default:
          // All other bytes, including '_' and spaces, are copied through unchanged.
          buffer.write(b);
          break;
        }
      }

      return buffer.toByteArray();
    }
  }
}
