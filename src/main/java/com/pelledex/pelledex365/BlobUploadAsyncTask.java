/*
 * Uploads a byte array in the background as a block blob to an Azure storage container, naming the
 * blob after the first argument given to execute. The connection string comes from
 * PreviewViewPager. Each run makes sure the container exists and sets its public access level
 * before uploading. On success, the listener receives the blob name on the main thread.
 */
package com.pelledex.pelledex365;

import android.os.AsyncTask;

import com.pelledex.pelledex365.callBacks.BlobUploadListener;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

public class BlobUploadAsyncTask extends AsyncTask<String, Void, Boolean> {
    private BlobUploadListener mBlobUploadListener;
    private final byte[] bytearray;
    private String mBlobName;

    public BlobUploadAsyncTask(byte[] bytearray, BlobUploadListener listner)
    {
        this.bytearray = bytearray;
        mBlobUploadListener = listner;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Kept in a field because onPostExecute sees only the result. execute must be given at
        // least one string, or this index throws before the try.
        mBlobName = params[0];
        // Retrieve storage account from connection-string.
        try {
            CloudStorageAccount storageAccount =
                    CloudStorageAccount.parse(
                            PreviewViewPager.STORAGE_CONNECTION_STRING);
            // Create the blob client.
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            // The container name is fixed, so every upload lands in tempdocs, and uploading twice
            // under one name replaces the earlier blob.
            CloudBlobContainer container = blobClient.getContainerReference("tempdocs");
            // Create the container if it does not exist.
            container.createIfNotExists();

            // Create a permissions object.
            BlobContainerPermissions containerPermissions = new BlobContainerPermissions();

            // Allow read access to individual blobs by name only; the container cannot be listed.
            containerPermissions.setPublicAccess(BlobContainerPublicAccessType.BLOB);

            // Set the permissions on the container.
            container.uploadPermissions(containerPermissions);

            CloudBlockBlob blob = container.getBlockBlobReference(params[0]);
            blob.uploadFromByteArray(bytearray, 0, bytearray.length);
            return true;
        } catch (Throwable t) {
            // Any failure, from a bad connection string to a network error, is only printed and
            // reported as false, so no callback runs.
            t.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // A failed upload leaves no blob to attach or process, so the listener is told of
        // successful uploads only.
        if (aBoolean) {
            mBlobUploadListener.onBlobUploadCompleted(mBlobName);
        }
    }
}
