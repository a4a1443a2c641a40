package com.altero.pugpig.net.auth;

public class PPPugpigAuthorisation extends PugpigAuthorisation
{
}
