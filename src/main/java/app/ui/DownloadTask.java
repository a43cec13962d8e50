/*
 * Holds the state of one download or save task: url, path, name, mime type, counters, priority,
 * status, offset and length, and an open file handle.
 */
package app.ui;

// Single download/save task state.
public final class DownloadTask
{
    DownloadTask()
    {
    }

    String               url          = null;

    String               path         = null;

    String               mimeType     = null;

    String               label        = null;

    int                  retries      = 0;

    byte                 priority     = 1;

    byte                 status       = -1;

    Object               tag          = null;

    String               name         = null;

    String               description  = null;

    int                  offset       = 0;

    int                  length       = 0;

    /**
     * Set by ConnectionBase.uniqueFileName when this task is its source; the handle is left open.
     */
    ConnectionBase       file         = null;

    long                 timestamp    = 0L;

    int                  attempts     = 0;
}
