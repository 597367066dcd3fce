// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): Graph requests run together.
package com.facebook;

import java.util.ArrayList;

public class GraphRequestBatch extends ArrayList<GraphRequest> {
}
