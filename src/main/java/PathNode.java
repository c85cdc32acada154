/**
 * Holds a point and a link to a following node, forming a singly linked chain; mark -1 means
 * cleared. sameTile and toString drop the low 8 bits, so x 600 and 700 both fall in cell 2.
 */
public final class PathNode 
{
    public int pixelX;
    public int pixelY;
    public PathNode next;
    public int mark;
    public int steps;
    public int heuristic;
    public int weight;
    public int cost;
    public int total;
    
    public PathNode()
    {
        mark = -1;

        pixelX = -1;
        pixelY = -1;

        next = null;
    }
    
     public PathNode(int x, int y)
    {
        mark = -1;

        pixelX = x;
        pixelY = y;

        next = null;
    }

    public final boolean sameTile(PathNode n)
    {
        return ((pixelX >> 8 == n.pixelX >> 8) && (pixelY >> 8 == n.pixelY >> 8));
    }

    public final String toString()
    {
        return "x:" + (pixelX >> 8) + " y:" + (pixelY >> 8);
    }

    public final void clearMark()
    {
        mark = -1;
    }
    
    /**
     * Recurses to the tail first and unlinks each node on the way back, so a chain of n nodes
     * nests n calls.
     */
    public final void releaseChain()
    {
        if (next != null)
        {
            next.releaseChain();
            next = null;
        }        
    }
}
