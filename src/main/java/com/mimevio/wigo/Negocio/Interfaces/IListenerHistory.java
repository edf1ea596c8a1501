/*
 * Callback that receives a list of HistoryModelResponse entries through successListHistory.
 */
package com.mimevio.wigo.Negocio.Interfaces;

import com.mimevio.wigo.Servicios.Modelos.HistoryModelResponse;

import java.util.List;

public interface IListenerHistory {

    void successListHistory(List<HistoryModelResponse> data);
}
