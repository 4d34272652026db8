/*
 * In-place and summary operations on float sample arrays: offsetting, running sums, repeated
 * three-point smoothing, averaging and position-dependent gain.
 */
package quarorex.PET;

public class VectorUtils {

    public static float GetMaxAbs(float[] vector){
        float max = vector[0];
        for (float e: vector) max = Math.max(max, Math.abs(e));
        return max;
    }

    public static void Add(float[] vector, float a){
        for (int i = 0, vectorLength = vector.length; i < vectorLength; i++) {
            vector[i] += a;
        }
    }

    public static void Integrate(float[] vector){
        for (int i = 1, vectorLength = vector.length; i < vectorLength; i++) {
            // Running sum: [1, 2, 3] becomes [1, 3, 6].
            vector[i] += vector[i - 1];
        }
    }

    public static void Smooth(float[] vector, int passes){
        int vectorLength = vector.length;
        for (int i = 1; i < passes; i++) {
            // value2Ago and currValue carry the unsmoothed neighbours, so each average uses values
            // from before this pass. The outer loop runs passes minus one times, and the two end
            // elements never change.
            float value2Ago = vector[0];
            float currValue = vector[1];
            for (int j = 1; j < vectorLength - 1; j++) {
                vector[j] = (value2Ago + currValue + vector[j+1])/3;
                float tmp = currValue;
                currValue = vector[j+1];
                value2Ago = tmp;
            }
        }
    }


    public static float Average (float[] vector){
        int n = vector.length;
        if(n==0) return 0;
        double sum = 0.0d;
        for(float e: vector) sum += e;
        return (float)(sum/n);
    }

    public static void Amplify(float[] vector, int start, int end, double amp){
        double ln = Math.log(amp);
        for (int i = 0; i <= end; i++) {
            // Element i is scaled by amp^((i-start)/end): with amp 4, start 0 and end 10, index 5
            // gains 2 and index 10 gains 4.
            vector[i] *= Math.exp( (i-start) * ln/end);
        }
    }
}
