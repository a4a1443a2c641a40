package com.altero.pugpig.container;

public class OPDSFeed
{
}
