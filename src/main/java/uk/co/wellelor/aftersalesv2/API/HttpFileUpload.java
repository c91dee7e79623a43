/*
 * Uploads a queued media file to a media server as a multipart POST, driven by a per-file record
 * in the media uploads table. upload looks up that record by path and builds the form fields. It
 * then either sends the whole file once or loops over fixed-size chunks, calling uploadFile for
 * each and saving the outcome to the record after every request. uploadFile checks the endpoint's
 * resolved addresses, streams the chosen byte range, and turns the HTTP reply into an
 * APIResponseResult plus the next chunk index, where -1 means the file is fully sent. One static
 * OkHttpClient serves all instances.
 */
package uk.co.wellelor.aftersalesv2.API;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadsTable;
import uk.co.wellelor.aftersalesv2.Common.StatusCodes;

/**
 * HTTP file uploader for media items.
 */
public class HttpFileUpload {
    private static final String TAG = "HttpFileUpload";
    /**
     * Fixed multipart boundary passed to MultipartBody.Builder instead of letting OkHttp generate
     * a random one.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Size of the read buffer used when streaming a chunk's byte range from disk.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4 * 1024;
    /**
     * lastChunk value meaning every byte has been sent; upload skips records already at this
     * value.
     */
    private final int FILE_UPLOADED_STATE = -1;
    /**
     * Message placed on results where no upload was attempted: the file is missing, it has no
     * record, or it is already fully sent.
     */
    public final static String IGNORE_RESPONSE_TAG = "[IGNORE]";

    // OkHttpClient shared by all HttpFileUpload instances.
    private static final OkHttpClient client;

    static {
        // Zero timeouts mean OkHttp never times out while connecting, writing or reading, so a
        // large chunk on a slow link is not cut off.
        client = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                // Redirects are not followed, so the authenticated upload
                // is never sent on to another address.
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Returns true if every resolved address for the upload URL is a routable,
     * public address. Loopback, link-local, site-local, any-local
     * (0.0.0.0 / ::) and multicast addresses are rejected.
     */
    private static boolean isUploadUrlSafe(String endpoint) {
        try {
            URI uri = URI.create(endpoint);
            String host = uri.getHost();
            // URLs without a host, such as relative ones, are rejected before any lookup.
            if (host == null || host.isEmpty()) return false;
            // A host can resolve to several addresses; one address in a rejected range rejects the
            // whole host.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr.isLoopbackAddress()
                        || addr.isLinkLocalAddress()
                        || addr.isSiteLocalAddress()
                        || addr.isAnyLocalAddress()
                        || addr.isMulticastAddress()) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            // An unparseable or unresolvable URL is treated as unsafe.
            return false;
        }
    }

    /**
     * Returns a result whose Status and Message come from the last upload attempt and whose Value
     * is the updated MediaItem. On the ignore paths the two-argument constructor sets Status to
     * "0" and Message to the ignore tag.
     */
    public APIResponseResult<MediaItem> upload(
            Context context, String endpoint, String filepath
    ) {
        File sourceFile = new File(filepath);
        // A missing file can never be sent, so its record is deleted rather than retried; database
        // errors here are only logged.
        if(!sourceFile.exists()) {
            DatabaseHandler dbHandler = new DatabaseHandler(context);
            try {
                dbHandler.createMediaUploadsTableHelper().deleteMediaItem(filepath);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            } finally {
                dbHandler.close();
            }
            return new APIResponseResult<MediaItem>(IGNORE_RESPONSE_TAG, null);
        }

        DatabaseHandler dbHandler = new DatabaseHandler(context);
        MediaItem mediaItem = null;
        APIResponseResult<Integer> uploadResult;
        MediaUploadsTable uploadsTable = null;
        try {
            uploadsTable = dbHandler.createMediaUploadsTableHelper();
            mediaItem = uploadsTable.getMediaItem(filepath);

            if (mediaItem == null) {
                // No upload record for this file
                return new APIResponseResult<MediaItem>(IGNORE_RESPONSE_TAG, mediaItem);
            }

            // Any value other than -1 means sending resumes from the stored chunk index.
            if (mediaItem.getLastChunk() != FILE_UPLOADED_STATE) {
                Map<String, String> fields = new HashMap<>();
                fields.put("title", "Media File");
                fields.put("description", "AftersalesV2 Media File");
                fields.put("MediaID", String.valueOf(mediaItem.getMediaId()));
                fields.put("DealerCode", mediaItem.getDealerCode());
                fields.put("DealerName", mediaItem.getDealerName());
                fields.put("DealerGroup", mediaItem.getSiteName());
                fields.put("DealerUID", mediaItem.getDealerUid());
                fields.put("DealerMarque", mediaItem.getDealerMarque());
                fields.put("InspectionID", String.valueOf(mediaItem.getInspectionId()));
                fields.put("InspectionItemID", String.valueOf(mediaItem.getItemId()));
                fields.put("UniqueBookingID", String.valueOf(mediaItem.getUniqueBookingId()));
                fields.put("AgentNumber", String.valueOf(mediaItem.getAgentNumber()));
                fields.put("ChunkSize", String.valueOf(mediaItem.getChunkSize()));

                // A stored chunk size of zero or less falls back to 1 MiB (1048576 bytes).
                final int chunkSize = mediaItem.getChunkSize() > 0 ? mediaItem.getChunkSize() : 1024 * 1024;
                // Only names ending in .JPG count as images (FileType 2) here, while uploadFile
                // also maps .JPEG to image/jpeg.
                boolean isImage = filepath.toUpperCase().endsWith(".JPG");
                String fileType = isImage ? "2" : "1";
                fields.put("FileType", fileType);
                int lastChunk = mediaItem.getLastChunk();
                long fileSize = sourceFile.length();
                // Images, and files no bigger than one chunk, go in a single request with Stage 2.
                // For example, a 921600-byte video with the 1 MiB default takes this path.
                if (fileType.equals("2") || sourceFile.length() <= chunkSize) {
                    fields.put("ChunkNumber", String.valueOf(lastChunk + 1));
                    fields.put("Stage", "2");
                    // Chunked is false, so uploadFile sends the whole file and reports -1 as the
                    // next chunk, which the success branch stores.
                    UploadFileResponse response = uploadFile(endpoint, mediaItem.getSecurityKey(), sourceFile, fields, lastChunk, false, chunkSize);
                    uploadResult = response.Result;
                    // APIResponse
                    // Status 1000 - File successfully uploaded
                    //        1001 - Max number of attempts
                    //         other status - uploadFailed
                    switch (uploadResult.Status) {
                        case StatusCodes.success:
                            mediaItem.clearFailedAttempts();
                            mediaItem.setMediaId(uploadResult.Value);
                            mediaItem.setLastChunk(response.LastChunkNumber);
                            break;
                        case StatusCodes.error:
                            mediaItem.setToMaxFailedAttempts(uploadResult.Message);
                            break;
                        default:
                            mediaItem.addFailedAttempt(uploadResult.Message);
                            break;
                    }
                    // The record is saved after every attempt so that progress and failure counts
                    // persist between runs.
                    uploadsTable.updateMediaItemUploadState(mediaItem);
                } else {
                    // Index of the last chunk: 1 for two chunks, whether or not the last is full.
                    int chunks = (int) Math.ceil((double) fileSize / chunkSize) - 1;

                    // clamp chunkNumber between 0 and chunks
                    int chunkNumber = Math.min(Math.max(0, lastChunk), chunks);
                    UploadFileResponse response = null;
                    // Each pass sends the chunk at lastChunk and then moves to the index returned
                    // by uploadFile; chunkNumber only bounds how many passes run.
                    while (chunkNumber <= chunks) {
                        // ChunkNumber is the one-based form of the zero-based lastChunk.
                        fields.put("ChunkNumber", String.valueOf(lastChunk + 1));
                        // Stage is 0 for the first chunk, 2 once lastChunk reaches the final
                        // index, and 1 in between; with chunks = 2 the sequence is 0, 1, 2.
                        fields.put("Stage", lastChunk == 0 ? "0" : (lastChunk >= chunks ? "2" : "1"));
                        response = uploadFile(endpoint, mediaItem.getSecurityKey(), sourceFile, fields, lastChunk, true, chunkSize);
                        // lastChunk advances even on failure, but only the success branch stores
                        // it on the record, so a failed chunk is sent again on the next call.
                        lastChunk = response.LastChunkNumber;

                        // APIResponse
                        // Status 1000 - File successfully uploaded
                        //        1001 - Max number of attempts
                        //         other status - uploadFailed
                        switch (response.Result.Status) {
                            case StatusCodes.success:
                                // Later chunks in this loop carry the media id the server returned
                                // for the previous one.
                                fields.put("MediaID", String.valueOf(response.Result.Value));
                                mediaItem.clearFailedAttempts();
                                mediaItem.setMediaId(response.Result.Value);
                                mediaItem.setLastChunk(lastChunk);
                                break;
                            case StatusCodes.error:
                                mediaItem.setToMaxFailedAttempts(response.Result.Message);
                                break;
                            default:
                                mediaItem.addFailedAttempt(response.Result.Message);
                                break;
                        }
                        uploadsTable.updateMediaItemUploadState(mediaItem);
                        // The loop stops on the first non-success status, or once uploadFile
                        // reports -1.
                        if (!response.Result.Status.equals(StatusCodes.success) || lastChunk == FILE_UPLOADED_STATE) break;
                        chunkNumber++;
                    }
                    // response is null only if the loop body never ran; the fallback result then
                    // gets Status "0".
                    if (response != null) {
                        uploadResult = response.Result;
                    } else {
                        uploadResult = new APIResponseResult<Integer>("Invalid Operation", 0);
                    }
                }
            } else {
                return new APIResponseResult<MediaItem>(IGNORE_RESPONSE_TAG, mediaItem);
            }
        } catch (Exception ex) {
            // uploadsTable is assigned before mediaItem, so it is non-null whenever mediaItem is.
            if (mediaItem != null) {
                try {
                    mediaItem.addFailedAttempt(ex.getMessage());
                    uploadsTable.updateMediaItemUploadState(mediaItem);
                } catch (Exception dex) {
                    Log.e(TAG, String.valueOf(dex.getMessage()));
                }
            }
            Log.e(TAG, String.valueOf(ex.getMessage()));
            // The two-argument form gives Status "0", with the exception message as Message.
            uploadResult = new APIResponseResult<Integer>(ex.getMessage(), 0);
        } finally {
            dbHandler.close();
        }
        // Moves the status and message of the last Integer result onto a result that carries the
        // MediaItem.
        return new APIResponseResult<MediaItem>(uploadResult.Status, uploadResult.Message, mediaItem);
    }

    /**
     * Sends one multipart POST and returns the server's result with the next chunk index;
     * lastChunk is the zero-based chunk to send when Chunked is true. Failures come back as
     * results instead of exceptions, and the next index is still computed, except when the
     * endpoint is refused.
     */
    public UploadFileResponse uploadFile(
            String endpoint, String SecurityKey, File sourceFile, Map<String, String> FormFields, int lastChunk, boolean Chunked, int ChunkSize
    ) {
        // A null field map is treated as empty, so only the file part is sent.
        if (FormFields == null) {
            FormFields = new HashMap<>();
        }

        APIResponseResult<Integer> uploadResult = null;

        // Block the upload if the endpoint resolves to a loopback, link-local
        // or internal-network address before any connection is attempted.
        if (!isUploadUrlSafe(endpoint)) {
            // The refusal returns the incoming lastChunk unchanged, so no progress is recorded.
            return new UploadFileResponse(
                    new APIResponseResult<Integer>("Refused to connect to an unsafe media upload URL", 0),
                    lastChunk);
        }

        // Each text field becomes its own form part, added before the file part.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(BOUNDARY).setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : FormFields.entrySet()) {
            multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        // The content type is chosen from the file extension, defaulting to
        // application/octet-stream.
        String upperName = sourceFile.getName().toUpperCase();
        final String mimeType;
        if (upperName.endsWith(".MP4")) {
            mimeType = "video/mp4";
        } else if (upperName.endsWith(".JPG") || upperName.endsWith(".JPEG")) {
            mimeType = "image/jpeg";
        } else {
            mimeType = "application/octet-stream";
        }
        
        RequestBody fileBody;
        // Only with Chunked true and a positive ChunkSize is a byte range sent; otherwise the
        // whole file is sent and the next index is -1.
        if (Chunked && ChunkSize > 0) {
            long fileSize = sourceFile.length();
            int totalChunks = (int) Math.ceil((double)fileSize / ChunkSize);
            
            int currentChunk = Math.max(0, Math.min(lastChunk, totalChunks));
            // Example: a 2621440-byte file with 1048576-byte chunks gives totalChunks 3, and chunk
            // 2 spans bytes 2097152 to 2621440, a final part of 524288 bytes.
            final long startByte = (long) currentChunk * ChunkSize;
            final long endByte = Math.min(startByte + ChunkSize, fileSize);

            fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.get(mimeType);
                }

                @Override
                public long contentLength() {
                    // An exact length lets OkHttp send a Content-Length header instead of chunked
                    // transfer encoding.
                    return endByte - startByte;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // Try-with-resources: the file is closed even if the
                    // write throws mid-stream.
                    try (RandomAccessFile raf = new RandomAccessFile(sourceFile, "r")) {
                        raf.seek(startByte);
                        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                        long toWrite = endByte - startByte;
                        int read;
                        // Each read is capped at what remains of the range, so no bytes past
                        // endByte are written, and the loop also stops at end of file.
                        while (toWrite > 0 && (read = raf.read(buffer, 0, (int) Math.min(buffer.length, toWrite))) != -1) {
                            sink.write(buffer, 0, read);
                            toWrite -= read;
                        }
                    }
                }
            };
            
            // Next chunk to send, or -1 once the last chunk has been sent.
            lastChunk = (currentChunk + 1 >= totalChunks) ? FILE_UPLOADED_STATE : currentChunk + 1;
        } else {
            fileBody = RequestBody.create(sourceFile, MediaType.get(mimeType));
            lastChunk = FILE_UPLOADED_STATE;
        }

        // The file part is sent under the form name uploadedfile, carrying the local file name.
        Headers partHeaders = Headers.of("Content-Disposition", "form-data; name=\"uploadedfile\"; filename=\"" + sourceFile.getName() + "\"", "Content-Transfer-Encoding", "binary");
        multipartBuilder.addPart(partHeaders, fileBody);

        // The record's security key travels in the Security-Key header, and Connection: Keep-Alive
        // is set explicitly.
        Request request = new Request.Builder()
                .url(endpoint)
                .post(multipartBuilder.build())
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Security-Key", SecurityKey)
                .build();

        // try-with-resources closes the response, which frees its connection in the shared client.
        try (Response response = client.newCall(request).execute()) {
            int statusCode = response.code();
            String statusMessage = response.message();
            if (statusMessage == null || statusMessage.isEmpty()) {
                statusMessage = "No Response Message";
            }

            String responseBody = "";
            if (response.body() != null) {
                // string() reads the whole body into memory and can be called only once.
                responseBody = response.body().string();
            }

            // Only 2xx replies are parsed as JSON; any other reply keeps the HTTP code as Status
            // and appends the body to the message.
            if (response.isSuccessful()) {
                Type uploadResponseType = new TypeToken<APIResponseResult<Integer>>() {}.getType();
                // Gson returns null for an empty body, and the check below replaces that null.
                uploadResult = APIClient.gson.fromJson(responseBody, uploadResponseType);
            } else {
                uploadResult = new APIResponseResult<Integer>(String.valueOf(statusCode), statusMessage + (!responseBody.isEmpty() ? " - " + responseBody : ""), 0);
            }
        } catch (Exception ex) {
            String exMsg = ex.getMessage();
            uploadResult = new APIResponseResult<Integer>(exMsg != null ? exMsg : "Unable to connect to Media server", 0);
        }

        // A null result, or a reply without a Message, becomes a generic error with Status "0".
        if (uploadResult == null || uploadResult.Message == null) {
            uploadResult = new APIResponseResult<Integer>("Unknown exception occurred", 0);
        }

        return new UploadFileResponse(uploadResult, lastChunk);
    }

    /**
     * Pairs the server result with the next chunk index, -1 when done, for upload to store.
     */
    private class UploadFileResponse {
        APIResponseResult<Integer> Result;
        int LastChunkNumber;

        UploadFileResponse(APIResponseResult<Integer> result, int lastChunkNumber) {
            Result = result;
            LastChunkNumber = lastChunkNumber;
        }
    }
}
