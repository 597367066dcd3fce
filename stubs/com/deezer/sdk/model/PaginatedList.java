// Stand-in for the Deezer SDK (a sign-in/streaming service that cannot be had here): one page of an API list, with
// the list's total size.
package com.deezer.sdk.model;

import java.util.ArrayList;

public class PaginatedList extends ArrayList<Object> {

    private final int total;

    public PaginatedList(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
