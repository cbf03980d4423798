package com.nornera.android.location.private_;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ThrowableCallback;

/**
 * An internal implementation of ThrowableCallback that logs all received throwables with the
 * given tag and source.
 */
public class ThrowableLogger implements ThrowableCallback
{
  private Logger logger;
  private LogSources.Source source;
  private String tag;

  public ThrowableLogger(Logger logger, LogSources.Source source, String tag)
  {
    this.logger = logger;
    this.source = source;
    this.tag = tag;
  }

  @Override
  public void onThrowable(Throwable throwable)
  {
    // With a null logger, every throwable is dropped without logging.
    if (logger != null) {
      logger.log(tag, throwable, source, false);
    }
  }
}
