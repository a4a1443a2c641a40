package com.altero.pugpig.net;

public class PPRewritingFileURLCache extends DocumentCache
{
}
