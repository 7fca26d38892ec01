package snap.db.connection;

import java.sql.SQLException;

/**
 * Hands out ids for a named key. Ids are reserved from the database in blocks,
 * and the next block is fetched once half of the current block has been used.
 */
public class IdManager
{
  /**
   * Key under which the next free block start is stored in the database configuration.
   */
  private String idName;
  private long nextvalue = 0;
  /**
   * -1 marks that no block has been reserved yet; the first call to getNextId sees this and
   * fetches one.
   */
  private long nextlimit = -1;
  /**
   * Block size. The next block is requested when 2500 ids (size / 2) of the current block remain.
   */
  private long size = 5000;
  /**
   * Start of the block reserved for use after the current one; -1 while none is reserved, because
   * it was taken into use or its fetch failed or has not finished yet. Volatile, as the fetch
   * half-way through a block sets it outside the lock.
   */
  private volatile long nextblock = -1;
  private DbConfiguration db;
  private TransactionHandler th;
  
  public IdManager(String idName, DbConfiguration db, TransactionHandler th)
  {
    this.idName = idName;
    this.db = db;
    this.th = th;
  }
  
  /**
   * Returns ids in ascending order within a block. When a block runs out, the next one starts at
   * the block fetched at the half-way mark. With size 5000 and a block starting at 0, the fetch
   * happens when 2500 is handed out, and 5000 switches to the new block. If no block is reserved
   * at that point, one is fetched before any id of it is handed out.
   */
  Long getNextId()
  {
    boolean fetch = false;
    long nextval = 0;
    synchronized(this)
    {
      if (nextlimit == -1)
      {
        // Setting the limit to 0 makes the "used up" check below true on this same call, so the
        // first id comes from the block just fetched.
        nextlimit = 0;
        // only happens once on the first access
        fetchNow();
      }
      
      if (nextvalue == (nextlimit - (size / 2)))
      {
        // half way through the block - get next block
        fetch = true;
      }
      
      if (nextvalue == nextlimit)
      {
        // block has been used up
        if (nextblock == -1)
        {
          fetchNow();
        }
        nextvalue = nextblock;
        nextblock = -1;
        nextlimit = nextvalue + size;
        
      }
      nextval = nextvalue++;
    }
    
    // The fetch runs outside the lock, so other callers can keep taking ids from the remaining
    // half of the block while the database round trip is in progress. Should they use it up
    // first, the block switch fetches a block itself.
    if (fetch)
    {
      fetchNow();
    }
    return nextval;
  }
  
  /**
   * Reserves the block [nv, nv + size) by writing nv + size back as the next free value and
   * committing. The commit must succeed before nextblock is updated, otherwise the ids would not
   * be reserved.
   */
  private void fetchNow()
  {
    // "0" is the value used when the key has no stored value yet, so the first block starts at 0.
    db.getValueSynchronized(th, idName, "0", new DbConfiguration.ConfigurationValueListener()
    {
      @Override
      public void value(String name, String value, DbConfiguration configuration)
      {
        long nv = Long.parseLong(value);
        long nl = nv + size;
        
        configuration.setValue(th, name, "" + nl);
        try
        {
          th.commit();
        }
        catch (SQLException e)
        {
          throw new RuntimeException("Error trying to fetch next key value for id'" + idName + "'", e);
        }
        
        nextblock = nv;
      }
    });
  }
}
