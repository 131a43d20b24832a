/*
 * Keeps an in-memory AudioCacheMap of audio items for the current cache file name. It runs
 * separate loader, saver, updater and downloader services by starting them with intents, and it
 * listens for their local broadcasts. Requests arrive as onStartCommand actions or as
 * AudioCacheCallbacks calls on the bound instance. startDownload raises activeDownloads, posts a
 * foreground notification and hands the key to FileDownloader; the receivers lower the count as
 * results arrive, then save the map and leave the foreground once the count reaches zero. Results
 * are re-broadcast under the AudioCache action names. onCreate must run first, because it creates
 * the broadcaster that every send and registration uses.
 */
package com.ixtato.woscanguro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallbacks on the service itself, and onBind wraps this instance in a
 * LocalBinder. A bound client therefore calls these methods on the same object whose receivers
 * update cacheMap and activeDownloads.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

	/**
	 * Handles AudioCacheUpdater results, which are keyed by the KEY extra rather than FROM_URI.
	 * Only keys still in downloadingFiles lower activeDownloads. A second report for a key that
	 * was already removed therefore changes no count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fileKey = intent.getStringExtra("com.ixtato.woscanguro.extra.KEY");

				// A missing or empty key ignores the broadcast entirely, including any autoplay
				// request.
				if (fileKey != null && fileKey.length() > 0) {
					final String filePath = intent.getStringExtra("com.ixtato.woscanguro.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					if (autoPlay) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								// A cancelled PendingIntent is swallowed, so the bookkeeping below
								// still runs.
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// SAVED always re-broadcasts DOWNLOADED, but only a tracked key was counted by
					// startDownload. Only a tracked key may therefore lower the count.
					if (isDownloading(fileKey)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								// The set goes back to null when empty. isDownloading treats null
								// as empty, and trackDownload recreates the set on the next
								// download.
								downloadingFiles = null;
							}
						}

						sendDownloaded(fileKey, filePath);
						activeDownloads--;

						// The count is clamped at zero so that extra results cannot drive it
						// negative. For example, with one active download the count goes from 1 to
						// 0: the map is saved if it changed, and stopForeground(true) removes the
						// progress notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						sendDownloaded(fileKey, filePath);
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fileKey = intent.getStringExtra("com.ixtato.woscanguro.extra.KEY");

				if (fileKey != null && fileKey.length() > 0) {
					if (isDownloading(fileKey)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						// CANCELLED does the same bookkeeping as SAVED but sends no DOWNLOADED
						// broadcast. Untracked keys are ignored.
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// ERROR is handled exactly like CANCELLED, and nothing is broadcast to clients
				// here.
				final String fileKey = intent.getStringExtra("com.ixtato.woscanguro.extra.KEY");

				if (fileKey != null && fileKey.length() > 0) {
					if (isDownloading(fileKey)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Each request carries the cache file name it was started
	 * under, and isThisFile compares that name with currentFileName. A result for another file
	 * still updates the current map when that map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME extra makes isThisFile false, so such results rely on
			// cacheMap.hasItem alone.
			final boolean isThisFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

			if ("com.ixtato.woscanguro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				// A DOWNLOADING broadcast marks the item and tracks the key. downloadingFiles is a
				// set, so repeated DOWNLOADING broadcasts for one key add it once. The broadcast
				// is then forwarded to clients under the AudioCache action.
				if (fileKey != null && fileKey.length() > 0 && (isThisFile || cacheMap.hasItem(fileKey))) {
					final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setState(fileKey, CacheItem.ItemState.DOWNLOADING);
					trackDownload(fileKey);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(ACTION_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fileKey);
					downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
					broadcaster.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.ixtato.woscanguro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileKey != null && fileKey.length() > 0) {
					boolean countedDownload = false;

					if (isThisFile || cacheMap.hasItem(fileKey)) {
						final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is flagged as cached and its state set to DOWNLOADED in the
						// current map. The statusListener then bumps lastChangeTime, so the later
						// saveIfChanged writes the change.
						cacheMap.setCached(fileKey, true);
						cacheMap.setState(fileKey, CacheItem.ItemState.DOWNLOADED);
						final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Must be read before the key is removed below, because isDownloading
						// returns false afterwards and the count would never be lowered.
						countedDownload = isThisFile || isDownloading(fileKey);

						// The key is removed even when it was not counted, so a stale entry cannot
						// make a later request for the key return early in startDownload.
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}

						sendDownloaded(fileKey, filePath);

						if (countedDownload) {
							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When the download was started under another cache file name,
					// AudioCacheUpdater is started to record it for that file. The early return
					// leaves onReceive, which skips nothing, since the action can only match this
					// branch.
					if (!isThisFile) {
						// The file belongs to another cache file: let the updater record it there.
						final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFilename == null || audioCacheFilename.isEmpty() || fileKey == null || fileKey.isEmpty() || filePath == null || filePath.isEmpty()) {
							return;
						}

						final Intent updateIntent = new Intent("com.ixtato.woscanguro.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// Copies every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT,
							// onto the updater request before the name, KEY and PATH extras are
							// set explicitly.
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updateIntent.putExtra("com.ixtato.woscanguro.extra.KEY", fileKey);
						updateIntent.putExtra("com.ixtato.woscanguro.extra.PATH", filePath);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}

			if ("com.ixtato.woscanguro.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				// Progress is shown only for the current file or for keys the map holds. Both byte
				// counts default to 0 when absent.
				if (fileKey != null && fileKey.length() > 0 && (isThisFile || cacheMap.hasItem(fileKey))) {
					final long progress = intent.getLongExtra("com.ixtato.woscanguro.extra.PROGRESS_BYTES", 0);
					final long totalSize = intent.getLongExtra("com.ixtato.woscanguro.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					// The notification text is the last path segment. For example,
					// "/data/cache/a.mp3" becomes "a.mp3". A backslash is tried only when there is
					// no forward slash, and a null path leaves the text empty.
					if (toPath != null) {
						fileName = toPath;
						int lastSlash = fileName.lastIndexOf('/');
						if (lastSlash < 0) {
							lastSlash = fileName.lastIndexOf('\\');
						}
						if (lastSlash >= 0) {
							fileName = fileName.substring(lastSlash + 1);
						}
					}
					// The builder is shared, so this content text stays on it until startDownload
					// resets it to an empty string.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalSize, (int)progress, false)
							.build();
					// Uses the same id that startForeground uses, so each update replaces the
					// foreground notification instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.ixtato.woscanguro.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileKey != null && fileKey.length() > 0) {
					// A download that was started for another cache file is still counted here.
					if (isThisFile || cacheMap.hasItem(fileKey)) {
						cacheMap.setState(fileKey, CacheItem.ItemState.CANCELLED);
					}

					// isThisFile counts the result even when the key is not in downloadingFiles.
					// The clamp at zero then keeps the count from going negative.
					boolean countedDownload = isThisFile || isDownloading(fileKey);

					if (countedDownload) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.ixtato.woscanguro.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
				if (fileKey != null && fileKey.length() > 0) {
					// As for CANCELLED, a download for another cache file is still counted.
					if (isThisFile || cacheMap.hasItem(fileKey)) {
						cacheMap.setState(fileKey, CacheItem.ItemState.ERROR);
						// A non-empty message from the downloader is forwarded as is. Otherwise
						// sendError broadcasts with an empty FILE extra.
						final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							broadcaster.sendBroadcast(errorIntent);
						} else {
							sendError();
						}
					}

					boolean countedDownload = isThisFile || isDownloading(fileKey);

					if (countedDownload) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fileKey);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFileName, the save this instance started. Any result clears
	 * savingFileName so the same name can be saved again, and it then starts a load that was
	 * waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixtato.woscanguro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFileName != null && saveFileName.equals(savingFileName)) {
					// lastSaveTime moves only on SAVED. After a cancelled or failed save,
					// hasChanged stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, saveFileName);
					broadcaster.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFileName != null && saveFileName.equals(savingFileName)) {
					sendCancelled(saveFileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (saveFileName != null && saveFileName.equals(savingFileName)) {
					sendError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE. Merge mode comes
	 * from preloadFile: the map registered under the loaded name absorbs the current map, becomes
	 * the current map, and the loaded file is deleted and marked not found. Normal mode accepts
	 * only a LOADED result for currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixtato.woscanguro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean loaded = false;
				final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (loadFileName != null && loadFileName.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						if (loadFileName.length() > 0 && !loadFileName.equals(currentFileName)) {
							// Reads whatever map is registered under loadFileName. If none is
							// registered, the broadcast is ignored and nothing is deleted or
							// marked.
							final AudioCacheMap tempCacheMap = getCache(loadFileName);
							if (tempCacheMap != null) {
								if (tempCacheMap != null) {
									tempCacheMap.deleteListener = mapDeleteListener;
									tempCacheMap.statusListener = statusListener;
									if (tempCacheMap != cacheMap && cacheMap != null) {
										// The current map is passed to merge on the loaded map,
										// which then replaces it. The identity check keeps a map
										// from being merged into itself.
										tempCacheMap.merge(cacheMap);
									}
									cacheMap = tempCacheMap;
									// The merged map is registered under the current name, so
									// saving writes it to currentFileName. The loaded name's
									// registry entry is removed further down.
									registerCache(currentFileName, cacheMap);
								}

								// The merged cache file is no longer needed
								final File fileToDelete = getFileStreamPath(loadFileName);
								final String fileToDeletePath = fileToDelete.getAbsolutePath();

								if (fileToDelete.exists()) {
									// Deletion runs in the background and its outcome is not
									// reported to clients.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// The result is ignored
										}
									});
									deleteTask.execute(fileToDeletePath);
								}
								// Recorded in preferences so that preloadFile never requests this
								// name again.
								markNotFound(AudioCacheService.this, loadFileName);

								if (loadFileName.length() > 0) {
									if (caches != null) {
										caches.remove(loadFileName);
									}
								}
								loaded = true;
							}
						}
					} else {
						if (loadFileName.equals(currentFileName)) {
							// loadingFileName still equals this name while switchCache runs. If
							// switchCache finds no registered map, the loadFile it calls returns
							// at once instead of starting a second load.
							switchCache(loadFileName, true);

							if (loadFileName.equals(pendingFileName)) {
								pendingFileName = "";
							}

							loaded = true;
							loadingFileName = "";
						}
					}
					if (loaded) {
						// Marks the map as changed, so the next saveIfChanged writes the loaded or
						// merged result back.
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(loadFileName);
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load in progress is reported as cancelled. Cancel broadcasts for other
				// names are ignored.
				if (loadFileName != null && loadFileName.equals(loadingFileName)) {
					sendCancelled(loadFileName);
					loadingFileName = "";
				}
			} else if ("com.ixtato.woscanguro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is only recorded, so preloadFile skips it later,
				// and no error reaches clients.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, loadFileName);
				} else {
					if (loadFileName != null && loadFileName.equals(loadingFileName)) {
						sendError();
						loadingFileName = "";
					}
				}
			} else if ("com.ixtato.woscanguro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Merge-mode errors are ignored. preloadFile never sets loadingFileName, so there
				// is nothing to clear.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (loadFileName != null && loadFileName.equals(loadingFileName)) {
						sendError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * hasChanged compares these two timestamps. Both start at 0, so a new service has nothing to
	 * save until a status change or a load moves lastChangeTime.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Keys with a downloader request in flight. The field is null rather than empty when no
	 * request is pending.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Downloader requests started and not yet resolved. The count never goes below zero, and the
	 * foreground notification is held while it is above zero.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A static registry of maps by cache file name, shared by every instance and created on first
	 * registration. ConcurrentHashMap rejects null keys and values, which the callers check for.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * A null or empty name is ignored. A null cache removes the name's entry instead of storing
	 * it.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name has no entry.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) {
				return caches.get(fileName);
			}
		}
		return null;
	}

	/**
	 * A load waiting for the current save to finish. The empty string means none is waiting.
	 */
	private String pendingFileName = "";

	/**
	 * If no map is registered yet, the current map (when merging) or a fresh empty map is
	 * registered and a load is started. Its LOADED result comes back through switchCache with merge
	 * set to true.
	 */
	private void switchCache(String fileName, boolean merge) {
		AudioCacheMap tempCacheMap = getCache(fileName);

		if (tempCacheMap == null) {
			// Without merge, or when there is no current map, a fresh empty map is used, so the
			// old file's entries are not carried to the new name. With merge, the current map
			// itself is registered under the new name.
			if (!merge || cacheMap == null) {
				cacheMap = new AudioCacheMap(mapDeleteListener);
			}
			cacheMap.statusListener = statusListener;
			registerCache(fileName, cacheMap);
			loadFile(fileName);
		} else {
			tempCacheMap.deleteListener = mapDeleteListener;
			tempCacheMap.statusListener = statusListener;
			if (merge && cacheMap != null && tempCacheMap != cacheMap) {
				tempCacheMap.merge(cacheMap);
			}
			cacheMap = tempCacheMap;
		}
		// The LOADED handler accepts only names equal to currentFileName, which is set here.
		currentFileName = fileName;
	}

	/**
	 * Saves under currentFileName only when the map changed after the last successful save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaving(currentFileName, cacheMap);
		}
	}

	/**
	 * Writes the key "notfound_" plus the name into the private "AudioCacheService" preferences,
	 * which preloadFile reads. apply writes the value asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null) {
				final SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(AudioCacheService.this);
	}

	private String currentFileName = "";

	/**
	 * The save and the load in flight, or an empty string when idle. onCreate and onDestroy reset
	 * them to empty.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * Registers the map under the name before starting AudioCacheSaver, which receives only the
	 * file name. A request for the name already being saved is dropped, not queued. A change made
	 * during that save is written by the next saveIfChanged after SAVED.
	 */
	private void startSaving(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null) {
			if (fileName.equals(savingFileName)) {
				return;
			}
			Intent saveCacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(fileName, cacheMap);
			saveCacheIntent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(AudioCacheService.this, saveCacheIntent);
		}
	}

	/**
	 * Starts AudioCacheLoader as a plain service. A repeated request for the name already loading
	 * is dropped. A name equal to pendingFileName is cleared, since it is no longer waiting.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(loadingFileName)) {
				return;
			}
			Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadCacheIntent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;

			startService(loadCacheIntent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * The builder is created once and reused. Callers change its content text and progress, so
	 * those values carry over into the next build.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Turns the map's own delete results into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String fileName, String filePath, boolean success) {
			if (success) {
				sendDeleted(fileName, filePath);
			} else {
				sendErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * The map for currentFileName. onDestroy sets it to null, which is why the callback methods
	 * check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	private void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	private void trackDownload(String fileKey) {
		if (downloadingFiles == null) {
			downloadingFiles = new ArraySet<>();
		}
		downloadingFiles.add(fileKey);
	}

	final boolean isDownloading(String fileKey) {
		return (downloadingFiles != null && fileKey != null && downloadingFiles.contains(fileKey));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ConnectionUtil.init(getApplicationContext());
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android API 26 and above requires notifications to be associated with a channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared AudioCacheMap.EMPTY instance is replaced with a new map of this
		// service's own before the status listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		if (fileDownloaderReceiver == null) {
			IntentFilter newFilter = new IntentFilter("com.ixtato.woscanguro.FileDownloader.broadcast.DOWNLOADED");
			newFilter.addAction("com.ixtato.woscanguro.FileDownloader.broadcast.DOWNLOADING");
			newFilter.addAction("com.ixtato.woscanguro.FileDownloader.broadcast.PROGRESS");
			newFilter.addAction("com.ixtato.woscanguro.FileDownloader.broadcast.CANCELLED");
			newFilter.addAction("com.ixtato.woscanguro.FileDownloader.broadcast.ERROR");
			newFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcaster.registerReceiver(fileDownloaderReceiver, newFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.ixtato.woscanguro.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.ixtato.woscanguro.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.ixtato.woscanguro.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.ixtato.woscanguro.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.ixtato.woscanguro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.ixtato.woscanguro.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.ixtato.woscanguro.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ixtato.woscanguro.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			broadcaster.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must come before cacheMap is cleared, because it saves cacheMap under currentFileName.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	LocalBroadcastManager broadcaster;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Nothing to do, the service is started
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to currentFileName. With ONLY_IF_CHANGED set,
			// nothing is saved unless hasChanged is true. Otherwise the save always starts.
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			loadFile(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fileKey = intent.getStringExtra(EXTRA_FROM_URI);

			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// Autoplay settings are passed through startDownload to the downloader, and the
			// receivers fire the PendingIntent when a result reports autoplay.
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			startDownload(fileKey, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fileKey = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fileKey);
		}

		return START_NOT_STICKY;
	}

	final void sendDownloaded(String fileKey, String filePath) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileKey);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcaster.sendBroadcast(intent);
	}

	final void sendLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends a generic error with an empty FILE extra and no message.
	 */
	final void sendError() {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}

	final void sendErrorMessage(String filePath, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filePath);
		broadcaster.sendBroadcast(intent);
	}

	final void sendDeleted(String fileName, String filePath) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fileName);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcaster.sendBroadcast(intent);
	}

	public static final String ACTION_START = "com.ixtato.woscanguro.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.ixtato.woscanguro.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.ixtato.woscanguro.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.ixtato.woscanguro.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.ixtato.woscanguro.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.ixtato.woscanguro.AudioCache.action.DELETE";

	public static final String ACTION_SAVED = "com.ixtato.woscanguro.AudioCache.broadcast.SAVED";
	public static final String ACTION_DOWNLOADED = "com.ixtato.woscanguro.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.ixtato.woscanguro.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_DOWNLOADING = "com.ixtato.woscanguro.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_LOADED = "com.ixtato.woscanguro.AudioCache.broadcast.LOADED";
	public static final String ACTION_CANCELLED = "com.ixtato.woscanguro.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.ixtato.woscanguro.AudioCache.broadcast.ERROR";
	public static final String ACTION_STATUS_CHANGE = "com.ixtato.woscanguro.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DELETED = "com.ixtato.woscanguro.AudioCache.broadcast.DELETED";

	public static final String EXTRA_ERROR_MESSAGE = "com.ixtato.woscanguro.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.ixtato.woscanguro.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ixtato.woscanguro.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.ixtato.woscanguro.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.ixtato.woscanguro.extra.MERGE_AND_DELETE";
	public static final String EXTRA_OVERWRITE = "com.ixtato.woscanguro.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.ixtato.woscanguro.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.ixtato.woscanguro.extra.AUTOPLAY_INTENT";

	public static final String CHANNEL_ID = "audio_cache";
	public static final String EXTRA_FILENAME = "com.ixtato.woscanguro.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixtato.woscanguro.extra.STATUS";
	public static final String EXTRA_FILE = "com.ixtato.woscanguro.extra.FILE";

	private StatusListener listener;

	/**
	 * Every item state change bumps lastChangeTime, which makes hasChanged true. Each change is
	 * broadcast as STATUS_CHANGE with the state's enum name, then passed to listener when one is
	 * set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.ItemState newState) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, newState.name());
			intent.putExtra(EXTRA_FILE, fileName);
			broadcaster.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(fileName, newState);
			}
		}
	};

	@Override
	public final void preloadFile(String fileName) {
		// Loads another cache file in merge mode unless it is the current file or was recorded as
		// not found. The outcome arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
		// loadingFileName is not touched, so a normal load is not blocked.
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				final SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPref != null) {
					notFound = sharedPref.getBoolean("notfound_"+ fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadCacheIntent.putExtra(EXTRA_FILENAME, fileName);
				loadCacheIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

				startService(loadCacheIntent);
			}
		}
	}

	@Override
	public final void setCurrentFile(String fileName) {
		// Switching to a new name saves the old map under its old name without checking
		// hasChanged. switchCache then loads or reuses a map for the new name without merging.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				// Without a current file the current entries are merged into the new cache
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				registerCache(currentFileName, cacheMap);
				saveCache(currentFileName);
			}

			switchCache(fileName, false);
		}
	}

	@Override
	public final boolean queueDownload(String fileKey) {
		return startDownload(fileKey, false, false, null);
	}

	@Override
	public final boolean startDownload(String fileKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already in flight returns true without sending a second downloader request or
		// raising the count.
		if (isDownloading(fileKey)) {
			return true;
		}

		if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
			// Unless overwrite is set, a cached item whose file still exists is set to READY and
			// reported as ALREADY_IN_CACHE. The count is not raised. A cached item whose file is
			// missing falls through to a new download.
			if (!overwrite) {
				if (cacheMap.isCached(fileKey)) {
					final String filePath = cacheMap.getFilePath(fileKey);
					if (new File(filePath).exists()) {
						cacheMap.setState(fileKey, CacheItem.ItemState.READY);
						final Intent intent = new Intent();
						intent.setAction(ACTION_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, fileKey);
						intent.putExtra(EXTRA_TO_PATH, filePath);
						broadcaster.sendBroadcast(intent);
						return true;

					}
				}
			}
			// While offline the method returns false and changes nothing.
			if (ConnectionUtil.isConnected()) {
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Each request sent to the downloader raises the count and re-posts the foreground
				// notification. The receivers lower the count and call stopForeground when it
				// reaches zero.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				cacheMap.setState(fileKey, CacheItem.ItemState.QUEUED);

				// The path is created and stored in the map before the intent is built, so the
				// TO_PATH extra reads back the stored path.
				File cacheFolder = new File(cacheMap.getCacheFolder());

				cacheFolder.mkdirs();
				String cachePath = cacheMap.createFilePath(fileKey);
				cacheMap.setFilePath(fileKey, cachePath);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);

				downloaderIntent.putExtra(EXTRA_FROM_URI, fileKey);
				downloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fileKey));
				downloaderIntent.putExtra("com.ixtato.woscanguro.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				downloaderIntent.putExtra("com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME", currentFileName);
				final long timestamp = System.currentTimeMillis();
				downloaderIntent.putExtra("com.ixtato.woscanguro.extra.TIMESTAMP", timestamp);
				if (autoplayIntent!= null) {
					downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				{
					// The downloader always receives OVERWRITE false. The overwrite argument only
					// controls the cached-file check above.
					downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// text/html responses are listed for the downloader as unacceptable, next to
					// the audio Accept header.
					unacceptableMimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.ixtato.woscanguro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				}
				startService(downloaderIntent);
				// Tracked only after the request is sent, so a failure earlier in this method
				// leaves the key untracked.
				trackDownload(fileKey);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(String fileKey) {
		// Cancellation is requested only for QUEUED or DOWNLOADING items. Any CANCELLED broadcast
		// that follows is handled by FileDownloaderReceiver, which lowers the count.
		if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
			CacheItem.ItemState state = cacheMap.getState(fileKey);
			if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.ixtato.woscanguro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fileKey);
				cancelIntent.putExtra("com.ixtato.woscanguro.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.ixtato.woscanguro.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(cancelIntent);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(String fileKey) {
		// Returns false while offline, even for a cached item. When the item is cached it returns
		// true, including when the path is empty and nothing is done, so true does not mean the
		// file was removed.
		if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
			if (ConnectionUtil.isConnected()) {
				if (cacheMap.isCached(fileKey)) {
					final String filePath = cacheMap.getFilePath(fileKey);
					if (filePath != null && filePath.length() > 0) {
						if (new File(filePath).exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										// onDestroy drops the map while the task may still run.
										if (cacheMap != null) {
											cacheMap.setCached(fileKey, false);
											cacheMap.setState(fileKey, CacheItem.ItemState.READY);
										}
										sendDeleted(fileKey, filePath);
									} else {
										sendErrorMessage(fileKey, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							deleteTask.execute(filePath);
						} else {
							// A file that is already missing is just marked as not cached and
							// READY, and no DELETED broadcast is sent.
							cacheMap.setCached(fileKey, false);
							cacheMap.setState(fileKey, CacheItem.ItemState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String fileKey) {
		// When the map is null after onDestroy, these accessors return CacheItem.empty(), false or
		// an empty path, and the setters do nothing.
		if (cacheMap != null) {
			return cacheMap.getItem(fileKey);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final boolean hasItem(String fileKey) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fileKey);
		} else {
			return false;
		}
	}

	@Override
	public final boolean isCached(String fileKey) {
		if (cacheMap != null) {
			return cacheMap.isCached(fileKey);
		} else {
			return false;
		}
	}

	@Override
	public final String getFilePath(String fileKey) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fileKey);
		} else {
			return "";
		}
	}

	@Override
	public final void setItemState(String fileKey, CacheItem.ItemState state) {
		if (cacheMap != null) {
			cacheMap.setState(fileKey, state);
		}
	}

	@Override
	public final void setItemFlag(String fileKey, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setCached(fileKey, flag);
		}
	}

	@Override
	public final void setItemProgress(String fileKey, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileKey, progress);
		}
	}
}
