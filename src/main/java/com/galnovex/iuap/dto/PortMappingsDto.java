/*
 * Holds the servicePort of one port mapping, which stays null when the JSON entry has no
 * servicePort.
 */
package com.galnovex.iuap.dto;

/**
 * 服务端口映射数据封装dto
 *
 */
public class PortMappingsDto {

    private Integer servicePort;

    public Integer getServicePort() {
        return servicePort;
    }

    public void setServicePort(Integer servicePort) {
        this.servicePort = servicePort;
    }
}
