/*
 * Inverts a dense square float matrix stored row-major in a flat array. invertMatrix factors the
 * input in place into LU form with row pivoting, then invertFromLu calls solveLu once per unit
 * vector and writes each solution as a column of the inverse. The input array is overwritten by
 * the factors. When a zero pivot is met, false is returned and inverse is left untouched.
 */
package com.solvalio.tiles;

import java.util.Arrays;

public class LuMatrix {
    static boolean invertMatrix(float[] matrix, float[] inverse, int dim) {
        int[] indices = null;
        indices = new int[dim];
        // tmp holds one row during a swap, so only its first dim entries are used.
        if (!decomposeLu(matrix, indices, new float[3 * dim], dim)) {
            return false;
        }
        invertFromLu(matrix, inverse, dim, indices);
        return true;
    }

    // In-place LU decomposition with partial pivoting; row swaps are recorded in pivot.
    static boolean decomposeLu(float[] data, int[] pivot, float[] tmp, int dim) {
        int pivotRow = 0;
        int row = 0;
        int i = 0;
        int pivotVal = 0;
        int colBase = 0;
        int diagBase = 1;
        int rem = dim - 1;
        int rowLen = dim;
        // pivot starts as the identity and ends as the row permutation applied to data.
        for (int init = 0; init < dim; init++) {
            pivot[init] = init;
        }
        for (int col = 0; col < dim - 1; col++) {
            float best = 0.0f;
            int scan = colBase + col;
            // Partial pivoting picks the row with the largest absolute entry in this column. For a
            // column [1, -3], row 1 wins, the two rows swap and pivot becomes [1, 0].
            for (row = col; row < dim; row++) {
                float a = data[scan];
                a = a > 0.0f ? a : -a;
                if (a > best) {
                    pivotVal = row;
                    best = a;
                }
                scan += dim;
            }
            // A column of zeros at and below the diagonal makes the matrix singular.
            if (best == 0.0) {
                return false;
            }
            if (pivotVal != col) {
                i = pivotRow + pivotVal - col;
                int pv = pivot[pivotRow];
                pivot[pivotRow] = pivot[i];
                pivot[i] = pv;
                i = colBase + (pivotVal - col) * dim;
                System.arraycopy(data, i, tmp, 0, rowLen);
                System.arraycopy(data, colBase, data, i, rowLen);
                System.arraycopy(tmp, 0, data, colBase, rowLen);
            }
            // Each row below the pivot stores its multiplier m in place of the eliminated entry
            // and subtracts m times the pivot row from its remaining entries. p is then rewound by
            // rem for the next row, and q skips col entries to reach that row's column.
            int p = colBase + col;
            int q = p + dim;
            float pv = data[p++];
            for (i = diagBase; i < dim; i++) {
                float m = data[q] / pv;
                data[q++] = m;
                for (row = diagBase; row < dim; row++) {
                    int t = q++;
                    data[t] -= m * data[p++];
                }
                p -= rem;
                q += col;
            }
            diagBase++;
            rem--;
            colBase += dim;
            pivotRow++;
        }
        // The last pivot is not checked by the column loop above.
        if (dim > 0 && data[dim * dim - 1] == 0.0f) {
            return false;
        }
        return true;
    }

    static void solveLu(float[] solution, float[] lu, float[] rhs, int[] pivot, int dim, float[] work) {
        int diagIndex = 0;
        int elementIndex = 0;
        int rowBase = 0;
        int jj = 0;
        int pivotPtr = 0;
        int i = 0;
        int bIdx = dim - 1;
        int wp = 0;
        int rp = dim - 1;
        // forward substitution
        while (i < dim) {
            // Forward substitution uses the unit lower triangle: work[i] = rhs[pivot[i]] minus the
            // sum of L[i][j] * work[j] for j < i.
            float sum = 0.0f;
            int wi = 0;
            int lui = rowBase;
            for (jj = 1; jj <= i; jj++) {
                sum += lu[lui++] * work[wi++];
            }
            work[wp++] = rhs[pivot[pivotPtr++]] - sum;
            rowBase += dim;
            i++;
        }
        elementIndex = dim * dim - 1;
        diagIndex = dim;
        assert (dim != 0);
        // back substitution
        for (i = dim - 1; i != -1; i--) {
            // Back substitution walks the diagonal from the last entry, stepping back dim + 1 per
            // row. It subtracts the already solved entries to the right, then divides by U[i][i].
            float sum = 0.0f;
            int pi = elementIndex;
            float luVal = lu[pi++];
            int bi = diagIndex--;
            for (jj = i + 1; jj < dim; jj++) {
                sum += lu[pi++] * solution[bi++];
            }
            solution[bIdx--] = (work[rp--] - sum) / luVal;
            elementIndex -= dim + 1;
        }
    }

    // Builds the inverse column by column by solving for each unit vector.
    static void invertFromLu(float[] matrix, float[] inverse, int n, int[] pivot) {
        int i = 0;
        int tmp = 0;
        int inverseIndex = 0;
        int jj = 0;
        i = 0;
        // unitVec serves as solveLu's work buffer, and temp holds the unit vector for column i.
        final float[] unitVec = new float[n];
        final float[] temp = new float[n];
        final float[] vect = new float[n];
        while (i < n) {
            tmp = inverseIndex++;
            Arrays.fill(temp, 0.0f);
            temp[i] = 1.0f;
            solveLu(vect, matrix, temp, pivot, n, unitVec);
            int step = n;
            // The solution is written down column i of the row-major inverse, stepping n entries
            // per element.
            for (jj = 0; jj < n; jj++) {
                inverse[tmp] = vect[jj];
                tmp += step;
            }
            i++;
        }
    }
}
