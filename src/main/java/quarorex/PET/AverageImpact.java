/*
 * Builds an impact from the sample-by-sample mean of a list of impacts, using the first one's pre-
 * and post-trigger lengths, or reads a stored one from a stream.
 */
package quarorex.PET;

import java.io.IOException;
import java.util.ArrayList;

public class AverageImpact extends Impact
{
	public AverageImpact(ArrayList<Impact> impacts)
	{
		super(impacts.get(0).getPreTrigger(), impacts.get(0).getPostTrigger());
		for (int i = 0; i < impacts.get(0).getPreTrigger()+impacts.get(0).getPostTrigger()+1; i++)
		{
			int sample_sum = 0;
			for (Impact im : impacts)
				sample_sum += im.get(i);
			// Integer division truncates, so a sum of 7 over 2 impacts gives 3.
			super.set(i, sample_sum/impacts.size());
		}
	}
	
	public AverageImpact(FileBinaryInputStream fis) throws IOException
	{
		super(fis);
	}

    public int GuessLength(int leftIndex, int rightIndex, ImpactDrawHelper screenDrawHelper)
    {
        CalcScreensPointsIfNeeded(screenDrawHelper);
        return super.GuessDepth(leftIndex, rightIndex);
    }
}
