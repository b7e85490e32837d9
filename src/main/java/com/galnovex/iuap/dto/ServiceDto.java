/*
 * Holds one deployed service's hosts, marathon_id, network details, port mappings and version as
 * plain mutable properties, and reduces them to a single host:port string. The service discovery
 * cache keys these objects by marathon_id and calls getServiceHostPort both to filter out unusable
 * entries and to answer lookups.
 */
package com.galnovex.iuap.dto;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 应用微服务数据封装dto
 *
 */
public class ServiceDto {

    /**
     * Only the first host is used when building the address; any further entries are ignored.
     */
    private List<String> hosts;
    /**
     * Key under which the discovery cache stores this service; lookups build it as "/" + env + "/"
     * + appName.
     */
    private String marathon_id;
    private String network;
    private String network_name;
    /**
     * Only the first mapping's service port contributes to the address.
     */
    private List<PortMappingsDto> port_mappings;
    private String version;

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getMarathon_id() {
        return marathon_id;
    }

    public void setMarathon_id(String marathon_id) {
        this.marathon_id = marathon_id;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNetwork_name() {
        return network_name;
    }

    public void setNetwork_name(String network_name) {
        this.network_name = network_name;
    }

    public List<PortMappingsDto> getPort_mappings() {
        return port_mappings;
    }

    public void setPort_mappings(List<PortMappingsDto> port_mappings) {
        this.port_mappings = port_mappings;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ServiceDto() {
    }

    public ServiceDto(List<String> hosts, String marathon_id, String network, String network_name, List<PortMappingsDto> port_mappings, String version) {
        this.hosts = hosts;
        this.marathon_id = marathon_id;
        this.network = network;
        this.network_name = network_name;
        this.port_mappings = port_mappings;
        this.version = version;
    }

    /**
     * 返回服务的ip及端口
     * @return
     */
    public String getServiceHostPort(){
        if(CollectionUtils.isNotEmpty(hosts) && CollectionUtils.isNotEmpty(port_mappings)){
            Integer servicePort = port_mappings.get(0).getServicePort();
            return StringUtils.defaultString(hosts.get(0))+":"+(null == servicePort?"":servicePort);
        }
        return null;
    }
}
