package quarorex.PET;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Impact list guarded by an explicit lock, with a cached average; mImpactsCount can exceed the
 * stored size after a header-only load or ConserveMemory.
 */
public class ImpactsList implements Iterable<Impact>
{
	private final ReentrantLock mLock = new ReentrantLock();
	private ArrayList<Impact> mImpacts = new ArrayList<>(10);
	private float m_SampleRate_Hz = Globals.defaultSampleRate_HZ;
	private int mImpactsCount;
	private AverageImpact mAvg;
	
	
	// Iterator used by for-each loops
	@Override
	public Iterator<Impact> iterator() {
		// Every call returns an iterator of its own, so nested or concurrent loops over this list
		// keep their own positions.
		return new ImpactsIterator();
	}
	
	private class ImpactsIterator implements Iterator<Impact> 
	{
		private int mIndex = 0;

		@Override
		public boolean hasNext() {
		    return mIndex < mImpacts.size();
		}

		@Override
		public Impact next() {
			return mImpacts.get(mIndex++);
		}
			
		@Override
		public void remove() {}
	}
	

	// =================================================================================
	// Constructor
	// =================================================================================
	public ImpactsList()
	{
		invalidate();
	}

	// =================================================================================
	//	Remove all impacts from list 
	// =================================================================================
	public void Clear()
	{
		lock();
		try {
			mImpacts.clear();
			mImpactsCount = 0;
		}
		finally {
		   unlock();
		}
		invalidate();
	}

	// =================================================================================
	//	Remove impacts from list to free memory
	// =================================================================================
	public void ConserveMemory() {
		// Runs under the lock and leaves mImpactsCount as it was, so isShrinked() and
		// getLength() still report the original count.
		lock();
		try {
			while (mImpacts.size() > 0) {
				mImpacts.remove(0);
			}
		} finally {
			unlock();
		}
	}

	// =================================================================================
	//	Return true if the list holds fewer impacts than its impacts count
	// =================================================================================
	public boolean isShrinked() {
		return mImpactsCount > mImpacts.size();
	}
	
	// =================================================================================
	//	Add new Impact to list
	// =================================================================================
	public void Add(Impact impact)
	{
		// Only the first impact is compared, so every later impact must match its trigger sizes.
		Assert.assertTrue(mImpacts.isEmpty() ||  (getPostTrigger() == impact.getPostTrigger()) );
		Assert.assertTrue(mImpacts.isEmpty() ||  (getPreTrigger() == impact.getPreTrigger()) );

		lock();
		try {
			mImpacts.add(impact);
			mImpactsCount = mImpacts.size();
		}
		finally {
	    	unlock();
	    }
	    
		// The cached average is dropped, so the next GetAverage() includes the new impact.
		invalidate();
	}
	
    public void unlock() {
    	mLock.unlock();
    }
    
    public void lock() {
    	mLock.lock();
    }
    
    // =====================================================================
    // All impacts should have equal Post-Trigger!
    public int getPostTrigger() {
    	// Asserts instead of defaulting, unlike getPreTrigger(), which returns a default for an
    	// empty list.
    	Assert.assertFalse(mImpacts.isEmpty());
    	return mImpacts.get(0).getPostTrigger();
    }

    // =====================================================================
    // All impacts should have equal Pre-Trigger!
    public int getPreTrigger() {
    	// If list is empty - assume one impact with default Pre-Trigger size
    	if (mImpacts.size() == 0) {
    		return (int) (Settings.PreTrigger/0.04f);
    	}
    	
    	return mImpacts.get(0).getPreTrigger();
    }

    // =================================================================================
	//	Check if list is empty
	// =================================================================================
	public boolean isEmpty()
	{
		// Empty only when nothing is held and no count was loaded, so a header-only load is not
		// empty.
		return mImpacts.isEmpty() && mImpactsCount == 0;
	}
	
	public int getLength() {
		return Math.max(mImpactsCount, mImpacts.size());
	}
	
	public boolean isValidIndex(int index) {
		return index >= 0 && index < mImpacts.size();
	}
	
	// =================================================================================
	// Get impact from list.
	// =================================================================================
	public Impact get(int index)
	{
		Assert.assertTrue(index >= 0 && index < mImpacts.size());
		return mImpacts.get(index);
	}
	
	public Impact RemoveAt(int i) {
		Impact ret = null;
		lock();
		try {
			// A negative index is not checked here and reaches ArrayList.remove.
			if (i < mImpacts.size()) {
				ret = mImpacts.get(i);
				mImpacts.remove(i);
			}
			mImpactsCount = mImpacts.size();
		} finally {
			unlock();
		}
		invalidate();
		return ret;
	}
	
	private void invalidate() {
		mAvg = null;
	}

	public float getSampleRate_Hz() {
		return m_SampleRate_Hz;
	}

	public void setSampleRate_Hz(float sampleRateHz) {
		m_SampleRate_Hz = sampleRateHz;
	}
	
	public AverageImpact GetAverage() {
		// The cache may stay null while the list is empty, so callers can receive null.
		if (mAvg == null) {
			lock();
			try
			{
				if (mImpacts.size() > 0) {
					mAvg = new AverageImpact(mImpacts);
				}
			}
			finally {
	    		unlock();
	    	}
		}
		return mAvg;
	}
	
	// =================================================================================
	//	Read list from Input stream
	// =================================================================================
	public void load(FileBinaryInputStream binaryIn, boolean allData) throws IOException
	{
		Clear();
		
		int len = binaryIn.readUInt16();
		// Kept even when allData is false, so the count is known without loading the impacts; the
		// stored count includes the saved average unless it is the only entry.
		mImpactsCount = len > 1 ? len - 1 : len;
		if (!allData) return;
		if (len == 0) return;
		
		// First impact id actually an average of all impact
		// if there is only one impact in the list - don't skip it because it is the only one 
		lock();
		try {
			for(int i = 0; i < len; ++i) {
				Impact impact = new Impact(binaryIn);
				// Entry zero in the stream is the saved average, so it is skipped unless it is the
				// only entry. Add() takes the lock again, which works because the lock is
				// reentrant.
				if (i > 0 || len == 1) {
					Add(impact);
				}
			}
		}
		finally {
	    	unlock();
	    }
	}
	
	// =================================================================================
	//	Write list to Output stream
	// =================================================================================
	public void writeWithTag(int hwTag, FileBinaryOutputStream binaryOut) throws IOException
	{
		lock();
		try {
			Iterator<Impact> iterator;
			// One slot is added for the average, which load() skips when reading back.
			int extra_gab = mImpacts.size() > 0 ? 1 : 0;
			binaryOut.writeUInt16(TAGS.NItems, mImpacts.size()+extra_gab);				// Impacts count, including the average

			if (mImpacts.size() == 0)
				return;

			// Called while holding the lock; GetAverage locks again, which the reentrant lock
			// allows.
			mAvg = GetAverage();
			GetAverage().writeWithTag(hwTag, binaryOut);				// Save average of all impacts
			iterator = this.iterator();
			
			while (iterator.hasNext()) {
				iterator.next().writeWithTag(hwTag, binaryOut);			// Save impact
			}
		}
		finally {
	    	unlock();
	    }
	}
	

	public void setImpactCount(int impactsCount) {
		mImpactsCount = impactsCount;
	}

	public int getImpactCount() {
		return mImpactsCount;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and equals(Object) callers do
	 * not use it.
	 */
	public boolean equals(ImpactsList list) {
		if(list == null) return false;
		
		if(mImpacts.size() != list.mImpacts.size()) return false;
		
		for(int i=0; i < mImpacts.size(); i++) {
			if (!get(i).equals(list.get(i))) return false;
		}
		
		return true;
	}

}
