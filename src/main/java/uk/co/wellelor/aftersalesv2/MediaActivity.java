/*
 * Fragment that lists the locally stored media upload records and lets the user retry or clear
 * them. getMediaList reads every MediaItem from MediaUploadsTable into a fresh list and adapter;
 * swipe-to-refresh and each action below reload through it. Each database action opens its own
 * DatabaseHandler and closes it in finally. Tapping an item that has used up its upload attempts
 * asks to retry it. A yes answer clears its failed attempts, saves them and queues the file with
 * UploadMediaService unless it is already queued. The dataModel field carries the tapped item from
 * the click handler to RetryMedia and RemoveMedia.
 */
package uk.co.wellelor.aftersalesv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.wellelor.aftersalesv2.API.UploadMediaService;
import uk.co.wellelor.aftersalesv2.Adapters.MediaListAdapter;
import uk.co.wellelor.aftersalesv2.Common.DatabaseHandler;
import uk.co.wellelor.aftersalesv2.Common.GlobalSettings;
import uk.co.wellelor.aftersalesv2.Common.MediaItem;
import uk.co.wellelor.aftersalesv2.Common.MediaUploadsTable;

public class MediaActivity extends Fragment
{
  View activityView;
  private FragmentActivity activity;
  /**
   * The item last tapped; a "No" answer replaces it with a blank MediaItem rather than null.
   */
  private MediaItem dataModel;
  /**
   * Rebuilt on each getMediaList; list positions index straight into it, because the adapter is
   * built from this same list.
   */
  ArrayList<MediaItem> dataModels;
  ListView listView;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Read once in onCreateView; an empty value makes uploadMedia do nothing.
   */
  private String mediaUploadURL;
  private ProgressBar progress;

  public static MediaActivity newInstance()
  {
    return new MediaActivity();
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    this.activityView = inflater.inflate(R.layout.activity_media, container, false);
    this.activityView.findViewById(R.id.btnClearAll).setOnClickListener(this::clearAllClick);
    this.activityView.findViewById(R.id.btnClearUploaded).setOnClickListener(this::clearUploadedClick);
    this.activity = getActivity();
    this.progress = ((ProgressBar)this.activityView.findViewById(R.id.pbLoading));
    this.mediaUploadURL = GlobalSettings.getInstance(getActivity().getApplicationContext()).getMediaUploadURL();
    this.mSwipeRefreshLayout = ((SwipeRefreshLayout)this.activityView.findViewById(R.id.swiperefresh));
    this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      public void onRefresh()
      {
        MediaActivity.this.getMediaList();
      }
    });
    // getMediaList runs synchronously here and hides the bar again, along with the refresh
    // spinner, when it finishes.
    this.progress.setVisibility(View.VISIBLE);
    getMediaList();
    return this.activityView;
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public void getMediaList()
  {
    this.listView = ((ListView)this.activityView.findViewById(R.id.list));
    // The adapter is cleared first, so if the database read throws, the list shows nothing rather
    // than old rows.
    this.listView.setAdapter(null);
    DatabaseHandler handler = new DatabaseHandler(this.activity);
    try
    {
      List<MediaItem> allMediaItems = handler.createMediaUploadsTableHelper().getAllMediaItems();
      this.dataModels = new ArrayList<MediaItem>();
      this.dataModels.addAll(allMediaItems);
      MediaListAdapter adapter = new MediaListAdapter(this.dataModels, getContext());
      this.listView.setAdapter(adapter);
      this.listView.setLongClickable(true);
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          MediaActivity.this.dataModel = MediaActivity.this.dataModels.get(position);
          // Only items that have exhausted their upload attempts can be retried
          if (MediaActivity.this.dataModel.isMaxFailedAttempts())
          {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                  MediaActivity.this.RetryMedia();
                  return;
                case DialogInterface.BUTTON_NEGATIVE:
                  MediaActivity.this.dataModel = new MediaItem();
                  return;
                default:
                  return;
                }
              }
            };
            new AlertDialog.Builder(MediaActivity.this.activity).setMessage(R.string.retry_media).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
          }
        }
      });
    }
    catch (Exception e) {}
    finally
    {
      handler.close();
    }
    this.progress.setVisibility(View.INVISIBLE);
    this.mSwipeRefreshLayout.setRefreshing(false);
  }

  /**
   * Nothing happens when the URL is empty or the path is already in UploadMediaService's set. The
   * path is added before startService, so a second call before the service starts is skipped. The
   * service reads the URL and path from the SERVICE_URL and FILE_PATH extras.
   */
  private void uploadMedia(Context context, String serviceUrl, String filePath)
  {
    if ((!serviceUrl.equals("")) && (!UploadMediaService.contains(filePath)))
    {
      Intent intent = new Intent(context, UploadMediaService.class);
      intent.putExtra("SERVICE_URL", serviceUrl);
      intent.putExtra("FILE_PATH", filePath);
      UploadMediaService.add(filePath);
      context.startService(intent);
    }
  }

  /**
   * Failed attempts are cleared and saved before the upload starts, with the item's file name
   * passed as the path. An exception skips the remaining steps, but the list is still reloaded.
   */
  public void RetryMedia()
  {
    if (this.dataModel != null)
    {
      DatabaseHandler handler = new DatabaseHandler(this.activity.getApplicationContext());
      MediaUploadsTable table = handler.createMediaUploadsTableHelper();
      try
      {
        this.dataModel.clearFailedAttempts();
        table.updateMediaItem(this.dataModel);
        String fileName = this.dataModel.getFileName();
        uploadMedia(this.activity.getApplicationContext(), this.mediaUploadURL, fileName);
      }
      catch (Exception e) {}
      finally
      {
        handler.close();
      }
      getMediaList();
    }
  }

  public void RemoveMedia()
  {
    if (this.dataModel != null)
    {
      DatabaseHandler handler = new DatabaseHandler(this.activity.getApplicationContext());
      MediaUploadsTable table = handler.createMediaUploadsTableHelper();
      try
      {
        // Only the stored record is removed.
        table.deleteMediaItem(this.dataModel);
      }
      catch (Exception e) {}
      finally
      {
        handler.close();
      }
      getMediaList();
    }
  }

  /**
   * Removes uploaded items and items that reached their failed-attempt limit, keeping any still
   * pending: with one uploaded, one at the limit and one in progress, only the third remains. An
   * exception stops the loop, but earlier deletions stand.
   */
  public void clearAllClick(View view)
  {
    DatabaseHandler handler = new DatabaseHandler(this.activity);
    try
    {
      MediaUploadsTable table = handler.createMediaUploadsTableHelper();
      List<MediaItem> allMediaItems = table.getAllMediaItems();
      for (int i = 0; i < allMediaItems.size(); i++)
      {
        MediaItem item = allMediaItems.get(i);
        if ((item.isUploadCompleted()) || (item.isMaxFailedAttempts())) {
          table.deleteMediaItem(item);
        }
      }
    }
    catch (Exception e) {}
    finally
    {
      handler.close();
    }
    getMediaList();
  }

  /**
   * Like clearAllClick, but only uploaded items are removed; failed ones stay so they can be
   * retried.
   */
  public void clearUploadedClick(View view)
  {
    DatabaseHandler handler = new DatabaseHandler(this.activity);
    try
    {
      MediaUploadsTable table = handler.createMediaUploadsTableHelper();
      List<MediaItem> allMediaItems = table.getAllMediaItems();
      for (int i = 0; i < allMediaItems.size(); i++)
      {
        MediaItem item = allMediaItems.get(i);
        if (item.isUploadCompleted()) {
          table.deleteMediaItem(item);
        }
      }
    }
    catch (Exception e) {}
    finally
    {
      handler.close();
    }
    getMediaList();
  }
}
