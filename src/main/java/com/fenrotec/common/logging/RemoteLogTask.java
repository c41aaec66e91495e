/*
 * Background task that writes each given string at info level to an SLF4J logger. It checks for
 * cancellation after each message.
 */
package com.fenrotec.common.logging;

import android.os.AsyncTask;

import com.fenrotec.common.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteLogTask extends AsyncTask<String, Integer, Long>
{
	@Override
	protected Long doInBackground( final String... messages )
	{
		int count = messages.length;
		long totalSize = 0;
		// Messages are logged under the logger obtained for MainActivity.class.
		Logger log = LoggerFactory.getLogger( MainActivity.class );
		for( int i = 0; i < count; i++ )
		{
			// The cancellation check follows the log call, so a cancelled task still logs the
			// current message before it stops.
			log.info( messages[ i ] );
			// Escape early if cancel() is called
			if( isCancelled() ) break;
		}
		return totalSize;
	}

	@Override
	protected void onPostExecute( Long result )
	{
	}
}
