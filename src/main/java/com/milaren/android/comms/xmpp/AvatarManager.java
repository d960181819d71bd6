/*
 * Caches avatar images as raw files in app-private directories: our own avatar is stored under the
 * username, and buddy avatars are stored under their photo hash. A buddy avatar is looked up on
 * disk by hash first and is fetched from the server through ChatService only on a miss. After a
 * successful load, the chatName-to-hash map is updated and serialized to a separate file, which
 * the constructor reloads. One shared instance is created by the first getInstance call, and our
 * own decoded photo and hash sit in static fields that can be read without an instance.
 */
package com.milaren.android.comms.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milaren.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.packet.VCard;

public class AvatarManager 
{

	private static final String logTag = "iCall.AvatarManager";

	private static final String localDir = "local_avatars";

    private static final String buddyDir = "buddy_avatars";

    /**
     * Set only when a saved vCard carries a hash, so a vCard without one leaves the previous hash
     * in place.
     */
    private static String ourPhotoHash = null;

    /**
     * Written by both saveOurAvatar and getOurAvatarFromCache; the cache read stores null when no
     * file decodes.
     */
    private static Bitmap ourAvatarPhoto = null;

    /**
     * Maps each chatName to the photo hash whose file sits in the buddy directory; access is
     * synchronized on the map, and saveAvatarInfo persists it.
     */
    private Map<String, String> buddyPhotoHashes = new HashMap<String, String>();

    private static AvatarManager instance = null;

    private ChatService service = null;

    private AvatarManager(ChatService service) 
    {
        this.service = service;

        loadAvatarInfo();
    }

    /**
     * The service passed on the first call is the one kept; arguments to later calls have no
     * effect.
     */
    public static AvatarManager getInstance(ChatService service) 
    {
        if (instance == null) 
        {
            instance = new AvatarManager(service);
        }

        return instance;
    }

    public String getPhotoHash(VCard vCard) 
    {
		String photoHash = vCard.getAvatarHash();
    	
        if (Log.isLoggable(logTag, Log.DEBUG)) 
        {
        	Log.d(logTag, "getPhotoHash: photoHash = " + photoHash);
        }

		return photoHash;
    }

    /**
     * Decodes the vCard's embedded bytes without touching the disk cache; returns null when the
     * vCard has no avatar or the bytes do not decode.
     */
    public Bitmap getAvatarPhoto(VCard vCard) 
    {
        Bitmap avatarPhoto = null;

		String photoHash = vCard.getAvatarHash();
    	
        if (Log.isLoggable(logTag, Log.DEBUG)) 
        {
        	Log.d(logTag, "getAvatarPhoto: photoHash = " + photoHash);
        }
		
        byte[] avatarBytes = vCard.getAvatar();

        if (Log.isLoggable(logTag, Log.DEBUG)) 
        {
        	Log.d(logTag, "getAvatarPhoto: avatarBytes = " + avatarBytes);
        }
		
        if (avatarBytes != null) 
        {
        	avatarPhoto = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
        }
        
        return avatarPhoto;
    }
    
    /**
     * Reads only the disk cache: a chatName with no recorded hash, or whose file is missing,
     * yields null and triggers no server fetch.
     */
    public Bitmap getAvatarPhoto(String chatName) 
    {
        Bitmap avatarPhoto = null;
        String photoHash = null;

        synchronized (buddyPhotoHashes) 
        {
            photoHash = buddyPhotoHashes.get(chatName);
        }

        if (photoHash != null) 
        {
            avatarPhoto = getAvatarFromCache(photoHash, buddyDir);
        }

        return avatarPhoto;
    }
   
    /**
     * Disk first, server second: on a cache miss the bytes are fetched by chatName, decoded, and
     * written under the caller's photoHash even when the hash computed from them differs, which is
     * only logged. The chatName-to-hash entry is recorded whenever a bitmap was obtained, so a
     * cache hit also rewrites the map file, while a failed fetch leaves the map unchanged.
     */
    public Bitmap getAvatarPhoto(String chatName, String photoHash)
    {
        Bitmap avatarPhoto = getAvatarFromCache(photoHash, buddyDir);

        if (avatarPhoto == null) 
        {
            byte[] buddyAvatarBytes = getAvatarFromServer(chatName);

            if (buddyAvatarBytes == null) 
            {
                Log.w(logTag, "getAvatarPhoto: avatar not gotten from server, chatName = "
                                + chatName);
            }
            else 
            {
            	avatarPhoto = BitmapFactory.decodeByteArray(buddyAvatarBytes, 0, buddyAvatarBytes.length);

            	// A temporary vCard is built so its computed avatar hash can be compared with the
            	// expected one and the bytes can be handed to saveAvatar.
            	VCard vCard = new VCard();
            	
            	vCard.setAvatar(buddyAvatarBytes);
            	
            	if (Log.isLoggable(logTag, Log.DEBUG)) 
            	{
            		Log.d(logTag, "getAvatarPhoto: photoHash = " + photoHash
                            + ", vCard.getAvatarHash = " + vCard.getAvatarHash());
            	}
            	
            	if (!photoHash.equals(vCard.getAvatarHash())) 
            	{
            		Log.w(logTag, "getAvatarPhoto: photoHash = " + photoHash
                            + ", vCard.getAvatarHash = " + vCard.getAvatarHash());
            	}
            	
            	saveBuddyAvatar(chatName, vCard, photoHash);
            }
        }

        if (avatarPhoto != null) 
        {
            saveBuddyPhotohash(chatName, photoHash);
        }

        return avatarPhoto;
    }

    /**
     * Our avatar file is named by username in the local directory, not by hash.
     */
    public Bitmap getOurAvatarFromCache(String username) 
    {
        ourAvatarPhoto = getAvatarFromCache(username, localDir);

        return ourAvatarPhoto;
    }

    /**
     * decodeFile returns null when the file is absent or unreadable, and callers treat that as a
     * cache miss.
     */
    private Bitmap getAvatarFromCache(String name, String directory) 
    {
        File filesDir = getFilesDirectory(directory);

        File bitmapPath = new File(filesDir, name);

        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath.getAbsolutePath());

        if (Log.isLoggable(logTag, Log.INFO)) 
        {
            Log.i(logTag, "getAvatarFromCache: bitmap = " + bitmap + ", filePath = "
                            + bitmapPath.getAbsolutePath());
        }

        return bitmap;
    }

    public byte[] getAvatarFromServer(String chatName) 
    {
        return service.getAvatarFromServer(chatName);
    }


    /**
     * chatName is not used; the file is named by photoHash alone, so buddies with the same hash
     * share one file.
     */
    private void saveBuddyAvatar(String chatName, VCard vCard, String photoHash) 
    {
        saveAvatar(vCard, photoHash, buddyDir);
    }

    /**
     * Each call rewrites the whole map file after updating the entry.
     */
    private void saveBuddyPhotohash(String chatName, String photoHash) 
    {
        synchronized (buddyPhotoHashes) 
        {
            buddyPhotoHashes.put(chatName, photoHash);
        }

        saveAvatarInfo();
    }

    /**
     * Keeps the hash and decoded photo in the static fields and writes the raw bytes to the local
     * directory under the username; with no avatar bytes, only the hash may change.
     */
    public void saveOurAvatar(VCard vCard, String username)
    {
        String photoHash = vCard.getAvatarHash();

        if (photoHash != null) 
        {
            ourPhotoHash = photoHash;
        }

        byte[] ourAvatarBytes = vCard.getAvatar();

        if (ourAvatarBytes == null) 
        {
            Log.w(logTag, "saveOurAvatar: avatar not gotten from server, username = " + username);
        }
        else 
        {
        	ourAvatarPhoto = BitmapFactory.decodeByteArray(ourAvatarBytes, 0, ourAvatarBytes.length);

            saveAvatar(vCard, username, localDir);
        }
    }

    /**
     * Writes the bytes unchanged, replacing any existing file of that name; nothing is written
     * when the vCard has no avatar, and I/O errors are logged rather than thrown.
     */
    private void saveAvatar(VCard vCard, String filename, String directory) 
    {
        String photoHash = vCard.getAvatarHash();
        
        byte[] avatarBytes = vCard.getAvatar();

        if (Log.isLoggable(logTag, Log.DEBUG)) 
        {
            Log.d(logTag, "saveAvatar: photoHash = " + photoHash + ", avatarBytes = " + avatarBytes);
        }

        if (avatarBytes != null) 
        {
            try 
            {
                File avatarDir = getFilesDirectory(directory);

                File avatarPath = new File(avatarDir, filename);

                FileOutputStream avatarOut = new FileOutputStream(avatarPath);

                avatarOut.write(avatarBytes);

                avatarOut.close();

                if (Log.isLoggable(logTag, Log.DEBUG)) 
                {
                    Log.d(logTag, "saveAvatar: avatar saved to " + avatarPath.getAbsolutePath());
                }
            }
            catch (FileNotFoundException e) 
            {
                Log.e(logTag, "saveAvatar - FileNotFoundException", e);
            }
            catch (IOException e) 
            {
                Log.e(logTag, "saveAvatar - IOException", e);
            }
        }
    }

    public static Bitmap getOurAvatarPhoto() 
    {
        return ourAvatarPhoto;
    }

    public static String getOurPhotoHash() 
    {
        return ourPhotoHash;
    }

    /**
     * Context.getDir creates the named private directory if it does not yet exist.
     */
    private File getFilesDirectory(String directory) 
    {
        return this.service.getDir(directory, Context.MODE_PRIVATE);
    }

    /**
     * The hash map is kept in its own private directory, apart from the image directories.
     */
    private File getAvatarInfoPath() 
    {
        String dirName = "iCallData";
        String fileName = "BuddyPhotoHashes";

        File dataDir = this.service.getDir(dirName, Context.MODE_PRIVATE);

        return new File(dataDir, fileName);
    }

    /**
     * Serializes the whole HashMap with Java object serialization, holding the map lock only while
     * the object is written.
     */
    private void saveAvatarInfo() 
    {
        File filePath = null;
        try 
        {
            filePath = getAvatarInfoPath();

            if (Log.isLoggable(logTag, Log.INFO)) 
            {
                Log.i(logTag, "saveAvatarInfo: filePath = " + filePath.getAbsolutePath());
            }

            FileOutputStream fileOut = new FileOutputStream(filePath);

            ObjectOutputStream objOut = new ObjectOutputStream(fileOut);

            synchronized (buddyPhotoHashes) 
            {
                objOut.writeObject(buddyPhotoHashes);
            }

            objOut.close();

            fileOut.close();
        }
        catch (FileNotFoundException e) 
        {
            Log.e(logTag, "saveAvatarInfo - FileNotFoundException", e);
        }
        catch (IOException e) 
        {
            Log.e(logTag, "saveAvatarInfo - IOException: filePath = '"
                    + filePath.getAbsolutePath() + "'", e);
        }
    }

    /**
     * Also run by the constructor. It replaces the in-memory map with the deserialized one; when
     * the file does not exist yet, the empty map created at field initialization stays and only a
     * warning is logged.
     */
    @SuppressWarnings("unchecked")
    public void loadAvatarInfo() 
    {
            File filePath = getAvatarInfoPath();

            try 
            {
                if (Log.isLoggable(logTag, Log.INFO)) 
                {
                    Log.i(logTag, "loadAvatarInfo: filePath = " + filePath.getAbsolutePath());
                }

                FileInputStream fileIn = new FileInputStream(filePath);

                ObjectInputStream objIn = new ObjectInputStream(fileIn);

                synchronized (buddyPhotoHashes) 
                {
                    buddyPhotoHashes = (Map<String, String>) objIn.readObject();
                }

                objIn.close();

                fileIn.close();

            }
            catch (ClassNotFoundException e) 
            {
                Log.e(logTag, "loadAvatarInfo - ClassNotFoundException", e);

            }
            catch (FileNotFoundException e) 
            {
               // i.e. load failed
                Log.w(logTag, "loadAvatarInfo - File Not Found: " + filePath);

            }
            catch (IOException e) 
            {
                Log.e(logTag, "loadAvatarInfo - IOException", e);
            }
        }
}
