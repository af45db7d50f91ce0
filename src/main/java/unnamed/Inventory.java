package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned, by SKU.
 */
public class Inventory {

    public Map<String, Purchase> purchaseMap = new HashMap<>();
}
