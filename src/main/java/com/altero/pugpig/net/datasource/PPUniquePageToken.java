package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Identifies a page by its URL plus an optional unique id, so the same page can be found again
 * after the page list changes.
 */
public class PPUniquePageToken
{
	private URL url = null;
	private String uniqueId = null;

	private static final String kUniqueTokenURLKey = "url";
	private static final String kUniqueTokenIdKey = "uniqueId";

	public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource)
	{
		// Out-of-range numbers, including negatives, give null rather than a token.
		if (pageNumber > -1 && pageNumber < dataSource.numberOfPages())
		{
			PPUniquePageToken jToken = new PPUniquePageToken();

			jToken.url = dataSource.urlForPageNumber(pageNumber);
			if (dataSource instanceof DocumentExtendedDataSource)
				jToken.uniqueId = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(pageNumber);

			return jToken;
		}
		else
			return null;
	}

	/**
	 * Returns -1 when the token or data source is null, the URL is no longer present, or the
	 * unique id is not found.
	 */
	public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource)
	{
		if (token != null && dataSource != null)
		{
			// It is possible that the pageNumberForUrl call will return a -1.
			// If that happens, return to the internal call, as the page can no longer be found.
			int pageNumber = dataSource.pageNumberForURL(token.url);
			if (pageNumber == -1)
				return -1;

			// The scan starts at the URL's page and only moves forward, because several pages may
			// share one URL and the id decides which one is meant.
			if (dataSource instanceof DocumentExtendedDataSource && token.uniqueId != null)
			{
				// Work down the pages only. We already have the URL, so just find the page number
				// from here on. If the page number cannot be found, or the url cannot be found
				// (tested above), return -1;
				for (int i = pageNumber; i < dataSource.numberOfPages(); i++)
				{
					String uniqueId = ((DocumentExtendedDataSource) dataSource).uniqueIdForPageNumber(i);
					if (token.uniqueId.equals(uniqueId))
						return i;
				}
				return -1;
			}
			else
				return pageNumber;
		}
		else
			return -1;
	}

	/**
	 * The cache argument is not read. A null dictionary gives null, and a missing id key leaves
	 * uniqueId null.
	 */
	public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary ppPageTokenDictionary, DocumentCache cache)
	{
		PPUniquePageToken jToken = null;
		if (ppPageTokenDictionary != null)
		{
			jToken = new PPUniquePageToken();
			jToken.url = URLUtils.URLWithString((String)ppPageTokenDictionary.objectForKey(kUniqueTokenURLKey));
			jToken.uniqueId = (String) ppPageTokenDictionary.objectForKey(kUniqueTokenIdKey);
		}
		return jToken;
	}

	public Dictionary serialisableDictionaryWithCache(DocumentCache cache)
	{
		Dictionary returnDictionary = new Dictionary();
		returnDictionary.setURLString(url, kUniqueTokenURLKey);
		if (uniqueId != null)
			returnDictionary.setObject(uniqueId, kUniqueTokenIdKey);
		return returnDictionary;
	}

	public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, int pageNumber)
	{
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource && dataSource.numberOfPages() > 0)
		{
			// Searches outward from the page, one step each way, for the nearest page with no
			// shuffle (-1). The earlier page is tried first. The loop goes on while either side
			// is still within the page range.
			for (int i = 0; pageNumber - i >= 0 || pageNumber + i < dataSource.numberOfPages(); i++)
			{
				// If previous or next view (outside of the virtual pages) not a virtual page, then move to it
				// Give preference for earliest virtual page
				if (pageNumber - i >= 0 && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource, pageNumber - i) == -1)
				{
					pageNumber -= i;
					break;
				}
				else if (i != 0 && pageNumber + i < dataSource.numberOfPages() && PPDataSource.shuffleForPageNumber((DocumentExtendedDataSource)dataSource, pageNumber + i) == -1)
				{
					pageNumber += i;
					break;
				}
			}
			// If no such page is found, the original page number is used.
			return uniquePageTokenForPageNumber(pageNumber, dataSource);
		}
		else
			return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof PPUniquePageToken))
			return false;
		else if (o == this)
			return true;

		PPUniquePageToken pt2 = (PPUniquePageToken)o;
		// A token with no unique id never equals another token, not even an identical one.
		return (this.uniqueId != null && this.uniqueId.equals(pt2.uniqueId) && URLUtils.URLIsEqualToURL(this.url, pt2.url));
	}

	@Override
	public int hashCode()
	{
		// Null-safe so that tokens without a url or id can still be hashed.
		return (url != null ? url.hashCode() : 0) ^ (uniqueId != null ? uniqueId.hashCode() : 0);
	}
}
