package com.cysadex.im.archive;

import android.os.Handler;

import com.cysadex.im.XmppImProcessor;
import com.cysadex.log.Logger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.archive.ArchiveCompleteIQ;
import org.jivesoftware.smackx.archive.ArchiveCompleteProvider;
import org.jivesoftware.smackx.archive.ArchivedMessagePacketExtensionProvider;
import org.jivesoftware.smackx.archive.MessageArchivedPacketExtensionProvider;

/**
 * XEP-0313 message archive.
 * 
 * Registers the providers needed to parse archive results, and creates an
 * IMArchivePoller for the current connection when message archiving is supported.
 * When a query completes with no last message, the processor is told that the
 * archive has been caught up with.
 */
public class IMArchiveManager implements ConnectionListener, PacketListener, PacketFilter
{
  private IMArchivePoller mPoller;
  private final Handler mHandler;
  private XMPPConnection mConnection;
  private final XmppImProcessor mProcessor;

  private static final Logger log = new Logger(IMArchiveManager.class);


  /**
   * Set the providers that we need to parse archived messages. The provider parses the
   * archive namespace (XEP-0313) and creates the extension packets
   */
  static
  {
    // Registered once when the class loads, before any connection is set, so archive stanzas on
    // every connection are parsed with these providers.
    ProviderManager.getInstance().addExtensionProvider(
      "result", 
      "urn:xmpp:mam:tmp", 
      new ArchivedMessagePacketExtensionProvider());
    ProviderManager.getInstance().addExtensionProvider(
      "archived",
      "jabber:client",
      new MessageArchivedPacketExtensionProvider());
    ProviderManager.getInstance().addIQProvider(
      "query",
      "urn:xmpp:mam:tmp",
      new ArchiveCompleteProvider());
  }

  public IMArchiveManager(Handler pHandler, XmppImProcessor processor)
  {
    mHandler = pHandler;
    mProcessor = processor;
  }

  /**
   * Set the connection that we are querying, and create a poller. If the connection
   * disconnects, then stop the poller
   */
  public void setConnection(XMPPConnection pConnection)
  {
    log.i("setConnection was: ",mConnection,", now: ",pConnection);
    // Passing the current connection again does nothing. A different connection, or null, first
    // stops the old poller and packet listener.
    if (pConnection != mConnection)
    {
      stop();

      mConnection = pConnection;

      // isMAMSupported always returns false, so this branch never runs and setConnection only
      // stops the old poller and stores the connection.
      if ((mConnection != null) && isMAMSupported())
      {
        mConnection.addConnectionListener(this);
        mConnection.addPacketListener(this, this);
        mPoller = new IMArchivePoller(mConnection, mHandler);
      }
    }
  }

  /**
   * Called when a live message comes in with an archive ID. This allows the archive
   * manager to know when it last caught up with the archive so it can ask for the
   * next set of messages
   */
  public void messageWithArchiveIdReceived(String pId)
  {
    if (mPoller != null)
    {
      mPoller.messageWithArchiveIdReceived(pId);
    }
  }

  public void queryArchive()
  {
    // With isMAMSupported returning false, this never sends a query.
    if (isMAMSupported() && (mPoller != null))
    {
      log.v("Query archive");
      mPoller.requestArchive();
    }
  }

  /**
   * Check if the server supports Message Archive Manager by doing a check on the 
   * discovery info of the server
   */
  private boolean isXep0313Supported()
  {
    boolean supported = false;

    if (mConnection == null)
    {
      // No connection => return false for now
      log.w("No connection, thus XEP not yet supported");
    }
    else
    {
      // Check it's supported by the server
      String tag = "";
      ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
      if (sdm == null)
      {
        tag = "new ";
        // If the connection has no discovery manager, one is created here; tag only labels the log
        // lines.
        sdm = new ServiceDiscoveryManager(mConnection);
      }

      try
      {
        // An XMPPException leaves supported false. The processor is told the result in every case,
        // including when there is no connection.
        supported = sdm.discoverInfo(mConnection.getServiceName()).containsFeature(
                      "urn:xmpp:mam:tmp");

        if (supported)
        {
          log.i("Server supports MAM with ", tag, "SDM: ", sdm);
        }
        else
        {
          log.i("Server doesn't support MAM with ", tag, "SDM: ", sdm);
        }
      }
      catch (XMPPException e)
      {
        log.exception("Error checking discovery info with " + tag + "SDM: " + sdm, e);
      }
    }

    mProcessor.archiveSupported(supported);
    return supported;
  }

  /**
   * Message archiving is currently always disabled
   */
  public boolean isMAMSupported()
  {
    return false;
  }

  /**
   * Stop any archive queries, and remove the packet listener
   */
  public void stop()
  {
    if (mPoller != null)
    {
      mPoller.stop();
      mPoller = null;
    }

    if (mConnection != null)
    {
      mConnection.removePacketListener(this);
      // Clearing the field means a later setConnection with the same connection is treated as a
      // new one.
      mConnection = null;
    }
  }

  // ===========
  // Interfaces for connection and packet listeners
  // ===========

  @Override
  public void connectionClosed()
  {
    stop();
  }

  /**
   * If we lose the connection in an unexpected way, cancel the poller
   */
  @Override
  public void connectionClosedOnError(Exception pExcep)
  {
    stop();
  }

  /**
   * Queries the server sends back are finished with an empty stanza. If this is
   * the last one, there will be no associated last message. If not, then restart the
   * query
   */
  @Override
  public void processPacket(Packet pPacket)
  {
    // The cast holds because accept admits only ArchiveCompleteIQ packets.
    ArchiveCompleteIQ packet = (ArchiveCompleteIQ)pPacket;
    log.d("MAM Query complete. Last message received: ", packet.getLast());
    // This listener is added only together with creating mPoller, and stop removes it before
    // clearing mPoller.
    mPoller.queryComplete(packet.getLast());

    // A null last id means the server has nothing more after the requested message.
    if (packet.getLast() == null)
    {
      // This is the last response from the server - let the processor know we are caught up
      mProcessor.archiveQueryComplete();
    }
  }

  /**
   * Used by the archive manager to check whether it is interested in a packet
   */
  @Override
  public boolean accept(Packet pPacket)
  {
    return (pPacket instanceof ArchiveCompleteIQ);
  }


  // ==========
  // Following methods are no-ops
  // ==========

  @Override
  public void reconnectingIn(int pSeconds)
  {
  }

  @Override
  public void reconnectionFailed(Exception pArg0)
  {
  }

  @Override
  public void reconnectionSuccessful()
  {
  }
}
