// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): one page of an API list.
package com.deezer.sdk.model;

import java.util.ArrayList;

public class PaginatedList extends ArrayList<Object> {
}
