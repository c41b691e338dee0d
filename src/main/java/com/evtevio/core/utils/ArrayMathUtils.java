/*
 * Computes descriptive statistics over float lists, each with a twin that reads one column, index,
 * from every Float array in a list. Mean, variance and standard deviation build on the sums. The
 * quartile methods sort a copy and pick a position from the size, and min and max scan the list
 * once.
 */
package com.evtevio.core.utils;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayMathUtils {

    public static int getSumInt(ArrayList<Integer> data){
        int sum = 0;
        for(int i=0;i<data.size();i++){
            sum+=data.get(i);
        }
        return sum;
    }

    /**
     * Accumulates in double, so the running sum keeps more precision than the Float elements
     * themselves.
     */
    public static double getSum(ArrayList<Float> data){
        double sum = 0;
        for(int i=0;i<data.size();i++){
            sum+=data.get(i);
        }
        return sum;
    }

    public static double getSum(ArrayList<Float[]> data, int index){
        double sum = 0;
        for(int i=0;i<data.size();i++){
            sum+=data.get(i)[index];
        }
        return sum;
    }

    /**
     * An empty list gives 0/0, which is NaN.
     */
    public static double getAverage(ArrayList<Float> data){
        return getSum(data)/data.size();
    }

    public static double getAverage(ArrayList<Float[]> data, int index){
        return getSum(data, index)/data.size();
    }

    public static double getVariance(ArrayList<Float> data){
        double avg = getAverage(data);
        double dif = 0;
        for(int i=0;i<data.size();i++){
            dif+=(data.get(i)-avg)*(data.get(i)-avg);
        }

        // Divides by n-1, the sample variance: for 1, 2, 3 the mean is 2, the squared deviations
        // sum to 2, and 2/2 gives 1. It needs at least two values.
        return dif/(data.size()-1);
    }

    public static double getVariance(ArrayList<Float[]> data, int index){
        double avg = getAverage(data, index);
        double dif = 0;
        for(int i=0;i<data.size();i++){
            dif+=(data.get(i)[index]-avg)*(data.get(i)[index]-avg);
        }

        return dif/(data.size()-1);
    }

    public static double getStdDev(ArrayList<Float> data){
        return Math.sqrt(getVariance(data));
    }

    public static double getStdDev(ArrayList<Float[]> data, int index){
        return Math.sqrt(getVariance(data, index));
    }

    public static double getQuantile1(ArrayList<Float> data){
        // Picks the element at size/4 - 1 of a sorted copy, clamped to 0. For 8 values point1 is 2
        // and the second smallest is returned; below 4 values the smallest is used.
        int point1 = data.size()/4;
        ArrayList<Float> order = new ArrayList<>();
        // Sorting a copy leaves the caller's list in its original order.
        order.addAll(data);
        Collections.sort(order);
        return order.get(Math.max(point1-1,0));
    }

    public static double getQuantile1(ArrayList<Float[]> data, int index){
        int point1 = data.size()/4;
        ArrayList<Float> order = new ArrayList<>();
        for(int i=0;i<data.size();i++)
            order.add(data.get(i)[index]);
        Collections.sort(order);
        return order.get(Math.max(point1-1,0));
    }

    public static double getQuantile2(ArrayList<Float> data){
        // For 8 values point2 is 4, so the fourth smallest is returned; for 5 values it is 2,
        // giving the second smallest.
        int point2 = data.size()/2;
        ArrayList<Float> order = new ArrayList<>();
        order.addAll(data);
        Collections.sort(order);
        return order.get(Math.max(point2-1,0));
    }

    public static double getQuantile2(ArrayList<Float[]> data, int index){
        int point2 = data.size()/2;
        ArrayList<Float> order = new ArrayList<>();
        for(int i=0;i<data.size();i++)
            order.add(data.get(i)[index]);
        Collections.sort(order);
        return order.get(Math.max(point2-1,0));
    }

    public static double getQuantile3(ArrayList<Float> data){
        int dataSize = data.size();
        int point3 = dataSize/4;
        ArrayList<Float> order = new ArrayList<>();
        order.addAll(data);
        Collections.sort(order);
        // Counts size/4 back from the top. For 8 values point3 is 2, giving index 5, the sixth
        // smallest; for 3 values point3 is 0 and the largest is returned.
        return order.get(Math.max(dataSize-point3-1,0));
    }

    public static double getQuantile3(ArrayList<Float[]> data, int index){
        int dataSize = data.size();
        int point3 = dataSize/4;
        ArrayList<Float> order = new ArrayList<>();
        for(int i=0;i<data.size();i++)
            order.add(data.get(i)[index]);
        Collections.sort(order);
        return order.get(Math.max(dataSize-point3-1,0));
    }

    public static double getMin(ArrayList<Float> data){
        // Returned unchanged for an empty list; Float.MIN_VALUE is the smallest positive float.
        float min = Float.MIN_VALUE;
        if(data.size()>0){
            min = data.get(0);
            for(int i=1;i<data.size();i++){
                if(data.get(i) < min)
                    min = data.get(i);
            }
        }
        return min;
    }

    public static double getMin(ArrayList<Float[]> data, int index){
        float min = Float.MIN_VALUE;
        if(data.size()>0){
            min = data.get(0)[index];
            for(int i=1;i<data.size();i++){
                if(data.get(i)[index] < min)
                    min = data.get(i)[index];
            }
        }
        return min;
    }

    public static double getMax(ArrayList<Float> data){
        // Likewise returned as is for an empty list.
        float max = Float.MAX_VALUE;
        if(data.size()>0){
            max = data.get(0);
            for(int i=1;i<data.size();i++){
                if(data.get(i) > max)
                    max = data.get(i);
            }
        }
        return max;
    }

    public static double getMax(ArrayList<Float[]> data, int index){
        float max = Float.MAX_VALUE;
        if(data.size()>0){
            max = data.get(0)[index];
            for(int i=1;i<data.size();i++){
                if(data.get(i)[index] > max)
                    max = data.get(i)[index];
            }
        }
        return max;
    }

    /**
     * Squaring and then taking the root yields the absolute value: -3 gives 9, then 3.
     */
    public static float sqrtPow(float value){
        return (float)Math.sqrt(Math.pow(value,2));
    }
}
